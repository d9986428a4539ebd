// Stand-in server fix for Vysper 0.7: its XMPP decoders share one static UTF-8 CharsetDecoder (CharsetUtil.UTF8_DECODER), so two connections decoding at once corrupt each other's stream; here they take turns.
package standin;

import java.lang.reflect.Field;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.vysper.charset.CharsetUtil;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;

final class SerialXmppDecoder implements ProtocolDecoder {

    private final ProtocolDecoder decoder;

    private SerialXmppDecoder(ProtocolDecoder decoder) {
        this.decoder = decoder;
    }

    /** Replaces the started endpoint's codec (used by connections accepted from now on) with one whose decoding is serial. */
    static void install(TCPEndpoint endpoint) throws ReflectiveOperationException {
        Field acceptor = TCPEndpoint.class.getDeclaredField("acceptor");
        acceptor.setAccessible(true);
        ProtocolCodecFactory xmpp = new XMPPProtocolCodecFactory();
        ((DefaultIoFilterChainBuilder) ((IoAcceptor) acceptor.get(endpoint)).getFilterChainBuilder()).replace("xmppCodec",
                new ProtocolCodecFilter(new ProtocolCodecFactory() {
                    @Override
                    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
                        return xmpp.getEncoder(session);
                    }

                    @Override
                    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
                        // Unlike Vysper's own codec, each session's Vysper decoder is wrapped so
                        // its decode and finishDecode run only while holding the monitor of the
                        // shared UTF-8 decoder, while the encoder and dispose pass straight
                        // through unchanged.
                        return new SerialXmppDecoder(xmpp.getDecoder(session));
                    }
                }));
    }

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        synchronized (CharsetUtil.UTF8_DECODER) {
            decoder.decode(session, in, out);
        }
    }

    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        synchronized (CharsetUtil.UTF8_DECODER) {
            decoder.finishDecode(session, out);
        }
    }

    @Override
    public void dispose(IoSession session) throws Exception {
        decoder.dispose(session);
    }
}
