// Stand-in for the messenger registration service of mail customers (found through the service context): verifies the number of a mail customer's new messenger account.
package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

/**
 * The service context of a logged-in session names MobileMessengerRegistrationEntryService.baseURI =
 * /messenger/hsp/&lt;session&gt;. POST &lt;baseURI&gt;/EmailAddress/primaryEmail/MessengerAccountRegistration/&lt;processId&gt;
 * {mobileNumber, numberVerificationCode, publicKey} (the process started with registration/NumberVerificationCode)
 * creates the messenger account of the session's user with that number; the status becomes
 * EXISTING_ACCOUNT_CREATION_SUCCEEDED and the user's login tokens then answer for it at /messenger/tokens.
 */
final class MessengerHsp implements StandInServer.Service {

    private StandInServer server;

    @Override
    public void register(StandInServer server) {
        this.server = server;
        server.handle("/messenger/hsp/", this::serve);
    }

    @Override
    public void pacs(ObjectNode pacs, String session) {
        pacs.with("MobileMessengerRegistrationEntryService").put("baseURI", StandInServer.BASE + "/messenger/hsp/" + session);
    }

    private void serve(HttpExchange ex) throws IOException {
        List<String> path = StandInServer.segments(ex, "/messenger/hsp/");
        String user = server.service(Uas.class).user(path.isEmpty() ? null : path.get(0));
        if (user == null) {
            StandInServer.send(ex, 401);
        } else if (ex.getRequestMethod().equals("POST") && path.size() == 5
                && path.subList(1, 4).equals(List.of("EmailAddress", "primaryEmail", "MessengerAccountRegistration"))) {
            server.service(Messenger.class).verify(ex, path.get(4), StandInServer.jsonBody(ex), user);
        } else {
            StandInServer.send(ex, 404);
        }
    }
}
