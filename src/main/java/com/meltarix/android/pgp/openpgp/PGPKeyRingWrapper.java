/*
 * Wraps a Spongy Castle public or secret key ring, lists its usable keys and verified user ids,
 * and merges two rings that share a master key. Subclass constructors call
 * fillUserIdsAndGetMasterKey to collect user ids that have a valid, unrevoked self-certification,
 * and isKeyValid to decide which keys go into the list that getKeys returns. getMasterKey,
 * getType, getKeyWrapperById and isValid only read those lists. mergeWith picks one raw ring as
 * the base and copies over missing keys and new certifications, using a set of encoded signatures
 * compared by content to skip duplicates. It then rewraps the result with wrap, which runs the
 * validation again.
 */
package com.meltarix.android.pgp.openpgp;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.spongycastle.bcpg.SignatureSubpacket;
import org.spongycastle.bcpg.SignatureSubpacketTags;
import org.spongycastle.bcpg.sig.Exportable;
import org.spongycastle.bcpg.sig.KeyFlags;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyRing;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRing;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.PGPSignatureList;
import org.spongycastle.openpgp.PGPUserAttributeSubpacketVector;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Wrapper for openpgp key ring objects
 *
 */
public abstract class PGPKeyRingWrapper {

    /**
     * Log tag
     */
    private static final String LOGTAG = PGPKeyRingWrapper.class.getSimpleName();

    /**
     * Public-key algorithms treated as signing-capable. For these, isKeyValid requires a subkey
     * binding that allows data signing to carry a verified embedded primary key binding signature.
     */
    private static final List<Integer> ALGORITHMS_FOR_SIGNING = Arrays.asList(
            PGPPublicKey.RSA_GENERAL,
            PGPPublicKey.RSA_SIGN,
            PGPPublicKey.DSA,
            PGPPublicKey.ELGAMAL_GENERAL,
            PGPPublicKey.ECDSA);

    /**
     * Raw key ring
     */
    private final PGPKeyRing rawKeyRing;

    /**
     * Creates a new instance of KeyRingWrapper
     */
    protected PGPKeyRingWrapper(final PGPKeyRing keyRing) {
        this.rawKeyRing = keyRing;
    }

    /**
     * Encode key ring
     *
     * @param outputStream
     *            the stream to write the encoded keys to
     * @throws java.io.IOException in case of IO problems
     */
    public void encode(final OutputStream outputStream) throws IOException {
        // Writes the library's binary encoding of the whole wrapped ring, whether it holds public
        // or secret keys.
        this.rawKeyRing.encode(outputStream);
    }

    /**
     * Return the key wrapper for the given key id, null if no such key was found
     *
     * @param keyId
     *            the key id (long) to find
     */
    public PGPKeyWrapper getKeyWrapperById(final long keyId) {
        // Linear scan over getKeys, so only keys that passed the subclass's filtering can be
        // found. Returns null when no listed key has this id.
        for (final PGPKeyWrapper pgpKey : this.getKeys()) {
            if (pgpKey.getKeyId() == keyId) {
                return pgpKey;
            }
        }
        return null;
    }

    /**
     * Returns the master key of this key ring wrapper
     */
    public PGPKeyWrapper getMasterKey() {
        // Returns the first listed master key. It throws IllegalStateException when the filtered
        // key list has none, so callers such as mergeWith can fail here.
        for (final PGPKeyWrapper key : this.getKeys()) {
            if (key.isMasterKey()) {
                return key;
            }
        }
        throw new IllegalStateException("No master key found in key ring. This should never happened");
    }

    /**
     * Same scan as getMasterKey but without throwing; isValid uses it.
     */
    boolean hasMasterKey() {
        for (final PGPKeyWrapper key : this.getKeys()) {
            if (key.isMasterKey()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the type of this key chain
     */
    public String getType() {
        // Returns "private" as soon as any listed key reports "private". An empty key list yields
        // "public".
        for (final PGPKeyWrapper key : this.getKeys()) {
            if ("private".equals(key.getType())) {
                return "private";
            }
        }
        return "public";
    }

    /**
     * Merge keys and user catificates. If both key rings don't share the same master key (id and fingerprint),
     * this key ring is returned unchanged
     *
     * @param that
     *
     * @return resulting key ring
     *
     */
    public PGPKeyRingWrapper mergeWith(final PGPKeyRingWrapper that) {
        // Merging only goes ahead when both master keys agree on key id and hex fingerprint.
        // Evaluating that.getMasterKey() can itself throw IllegalStateException if that has no
        // listed master key.
        if (that == null
                || this.getMasterKey().getKeyId() != that.getMasterKey().getKeyId()
                || !this.getMasterKey().getFingerprintEncoded().equals(that.getMasterKey().getFingerprintEncoded())) {
            return this;
        }
        try {
            final long masterKeyId = this.getMasterKey().getKeyId();
            // Chooses the base ring. If this is secret, this ring is the base; otherwise the other
            // ring is the base, whether public or secret. Example: this public and that secret
            // gives that's secret ring as the base; both public gives that's ring.
            PGPKeyRing result = this.isSecret() ? this.rawKeyRing : that.rawKeyRing;
            PGPKeyRing candidate = result == this.rawKeyRing ? that.rawKeyRing : this.rawKeyRing;

            // Seeds the set with every signature already on the base, so shouldApplyCertificate
            // admits only certifications the base lacks. The set grows as certifications are
            // applied, so a duplicate inside the candidate is added only once.
            final Set<byte[]> certs = this.collectExistingCertificates(result);

            for (final Iterator<PGPPublicKey> pubKeys = candidate.getPublicKeys(); pubKeys.hasNext();) {
                final PGPPublicKey key = pubKeys.next();
                final PGPPublicKey resultKey = result.getPublicKey(key.getKeyID());

                // The key is absent from the base. When both rings are secret, the candidate's
                // secret key is inserted whole; otherwise replacePublicKey inserts it into a
                // public base, but leaves a secret base unchanged because no matching secret key
                // exists there.
                if (resultKey == null) {
                    if (this.isSecret() && that.isSecret()) {
                        final PGPSecretKey sKey = ((PGPSecretKeyRing) candidate).getSecretKey(key.getKeyID());
                        result = PGPSecretKeyRing.insertSecretKey((PGPSecretKeyRing) result, sKey);
                    } else {
                        // for public keys only keep the public version, not the private one
                        result = replacePublicKey(result, key);
                    }
                    continue;
                }

                PGPPublicKey modified = resultKey;
                // Direct key signatures such as bindings and revocations are merged for every key,
                // master or sub.
                modified = this.mergeKeyCertificates(modified, key, certs, masterKeyId);
                if (!key.isMasterKey()) {
                    // addCertification returns a new key object, so a changed reference means at
                    // least one certification was added. Unchanged keys skip rebuilding the ring.
                    if (modified != resultKey) {
                        result = replacePublicKey(result, modified);
                    }
                    continue;
                }

                // User id and user attribute certifications are merged only for the master key,
                // which is the key that carries those packets in OpenPGP.
                modified = this.mergeUserCertificates(modified, key, certs, masterKeyId);
                modified = this.mergeAttributeCerts(modified, key, certs, masterKeyId);
                if (modified != resultKey) {
                    result = replacePublicKey(result, modified);
                }
            }

            // Rewrapping picks the wrapper class from the resulting ring's type and recomputes
            // valid keys and user ids.
            return wrap(result);
        } catch (final IOException e) {
            // Any IOException from encoding a signature drops the whole merge, and the unmerged
            // wrapper is returned.
            Log.w(LOGTAG, "couldn't merge keys, return original one: " + e.getMessage());
            return this;
        }
    }

    /**
     * Folds into modified each candidate signature that is not tied to a user id and that
     * shouldApplyCertificate accepts. It returns the same reference when nothing was added.
     */
    private PGPPublicKey mergeKeyCertificates(final PGPPublicKey modified, final PGPPublicKey key,
            final Set<byte[]> certs, final long masterKeyId)
            throws IOException {
        PGPPublicKey modifiedResult = modified;
        final Iterator<PGPSignature> iter = this.getKeySignatures(key);
        while (iter.hasNext()) {
            final PGPSignature cert = iter.next();
            if (this.shouldApplyCertificate(cert, certs, masterKeyId)) {
                modifiedResult = PGPPublicKey.addCertification(modifiedResult, cert);
            }
        }
        return modifiedResult;
    }

    private PGPPublicKey mergeUserCertificates(final PGPPublicKey modified, final PGPPublicKey key,
            final Set<byte[]> certs, final long masterKeyId)
            throws IOException {
        PGPPublicKey modifiedResult = modified;
        // Walks the candidate's raw user id bytes and adds each accepted certification under the
        // same raw id in the result key.
        for (final Iterator<byte[]> iter = key.getRawUserIDs(); iter.hasNext();) {
            final byte[] rawUserId = iter.next();
            final Iterator<PGPSignature> signaturesIt = cast(key.getSignaturesForID(rawUserId));
            // The per-id signature lookup can yield null, so ids without signatures are skipped.
            if (signaturesIt != null) {
                while (signaturesIt.hasNext()) {
                    final PGPSignature cert = signaturesIt.next();
                    if (this.shouldApplyCertificate(cert, certs, masterKeyId)) {
                        modifiedResult = PGPPublicKey.addCertification(modifiedResult, rawUserId, cert);
                    }
                }
            }
        }
        return modifiedResult;
    }

    @SuppressWarnings("unchecked")
    private PGPPublicKey mergeAttributeCerts(final PGPPublicKey modified, final PGPPublicKey key,
            final Set<byte[]> certs, final long masterKeyId)
            throws IOException {
        PGPPublicKey modifiedResult = modified;
        // Same as mergeUserCertificates, but for user attributes, each keyed by its subpacket
        // vector.
        for (final Iterator<PGPUserAttributeSubpacketVector> iter = key.getUserAttributes(); iter.hasNext();) {
            final PGPUserAttributeSubpacketVector vector = iter.next();
            final Iterator<PGPSignature> signaturesIt = cast(key.getSignaturesForUserAttribute(vector));
            if (signaturesIt != null) {
                while (signaturesIt.hasNext()) {
                    final PGPSignature cert = signaturesIt.next();
                    if (this.shouldApplyCertificate(cert, certs, masterKeyId)) {
                        modifiedResult = PGPPublicKey.addCertification(modifiedResult, vector, cert);
                    }
                }
            }
        }
        return modifiedResult;
    }

    /**
     * Gate for every merged certification. When this wrapper is secret, only signatures issued by
     * the master key pass; when it is public, any issuer passes. The signature then counts as
     * applied only on the first sight of its encoded bytes, which are recorded so that a second
     * call with identical bytes returns false.
     */
    private boolean shouldApplyCertificate(final PGPSignature cert, final Set<byte[]> certs, final long masterKeyId)
            throws IOException {
        boolean applied = false;
        if (cert.getKeyID() != masterKeyId) {
            if (this.isSecret()) {
                return false;
            }
        }
        final byte[] encoded = cert.getEncoded();
        if (!certs.contains(encoded)) {
            certs.add(encoded);
            applied = true;
        }
        return applied;
    }

    /**
     * Walks through all keys and user ids and collect the corresponding signatures
     */
    private Set<byte[]> collectExistingCertificates(final PGPKeyRing result) throws IOException {
        // Records every signature on every public key of the base ring, in encoded form, as
        // already present.
        final Set<byte[]> certs = createCertificatesSet();
        // collect all existing certs
        for (final Iterator<PGPPublicKey> keyIter = result.getPublicKeys(); keyIter.hasNext();) {
            final PGPPublicKey key = keyIter.next();
            for (final Iterator<PGPSignature> certIter = key.getSignatures(); certIter.hasNext();) {
                final PGPSignature cert = certIter.next();
                certs.add(cert.getEncoded());
            }
        }
        return certs;
    }

    private Set<byte[]> createCertificatesSet() {
        // byte[] uses identity equality, so a plain HashSet would never match two equal encodings.
        // The TreeSet comparator compares content instead: shorter arrays sort first, then bytes
        // are compared one by one.
        return new TreeSet<byte[]>(new Comparator<byte[]>() {
            @Override
            public int compare(final byte[] left, final byte[] right) {
                if (left.length != right.length) {
                    return left.length - right.length;
                } else {
                    for (int i = 0; i < left.length; ++i) {
                        if (left[i] != right[i]) {
                            // Masking with 0xff compares bytes as unsigned values. Example: 0x01
                            // against 0xFF gives 1 - 255 = -254, whereas signed bytes would give 1
                            // - (-1) = 2.
                            return (left[i] & 0xff) - (right[i] & 0xff);
                        }
                    }
                }
                return 0;
            }
        });
    }

    /**
     * Returns all signatures that aren't user id related
     *
     * @param key
     *            - the key to check
     * @return key signature
     * @throws java.io.IOException in case of IO problems
     */
    @SuppressWarnings("unchecked")
    private Iterator<PGPSignature> getKeySignatures(final PGPPublicKey key) throws IOException {
        final List<PGPSignature> signatures = new ArrayList<PGPSignature>();
        // Encodings of all signatures attached to the key's user ids are collected first, so they
        // can be subtracted from the key's full signature list by content.
        final Set<byte[]> certs = createCertificatesSet();
        // collect all existing certs
        for (Iterator<byte[]> users = key.getRawUserIDs(); users.hasNext();) {
            for (Iterator<PGPSignature> userSigs = key.getSignaturesForID(users.next()); userSigs.hasNext();) {
                PGPSignature sig = userSigs.next();
                certs.add(sig.getEncoded());
            }
        }
        // What remains are signatures not bound to any user id, such as subkey bindings, direct
        // key signatures and revocations.
        for (Iterator<PGPSignature> iter = key.getSignatures(); iter.hasNext();) {
            PGPSignature sig = iter.next();
            if (!certs.contains(sig.getEncoded())) {
                signatures.add(sig);
            }
        }
        return signatures.iterator();
    }

    /**
     * For a public ring, insertPublicKey adds the key or replaces the entry with the same id. For
     * a secret ring, only the public half of an existing secret key is swapped; an id with no
     * secret key leaves the ring as it was.
     */
    private static PGPKeyRing replacePublicKey(final PGPKeyRing ring, final PGPPublicKey key) {
        if (ring instanceof PGPPublicKeyRing) {
            final PGPPublicKeyRing pubRing = (PGPPublicKeyRing) ring;
            return PGPPublicKeyRing.insertPublicKey(pubRing, key);
        }
        // for secrets, only replace the public part
        final PGPSecretKeyRing secRing = (PGPSecretKeyRing) ring;
        PGPSecretKey sKey = secRing.getSecretKey(key.getKeyID());
        if (sKey != null) {
            sKey = PGPSecretKey.replacePublicKey(sKey, key);
            return PGPSecretKeyRing.insertSecretKey(secRing, sKey);
        }
        return ring;
    }

    public static PGPKeyRingWrapper wrap(final PGPKeyRing ring) {
        // Secret rings are checked first. Any other ring type throws, and a null ring throws
        // NullPointerException at getClass.
        if (ring instanceof PGPSecretKeyRing) {
            return new PGPSecretKeyRingWrapper((PGPSecretKeyRing) ring);
        }
        if (ring instanceof PGPPublicKeyRing) {
            return new PGPPublicKeyRingWrapper((PGPPublicKeyRing) ring);
        }
        throw new UnsupportedOperationException("Couldn't wrap key of type " + ring.getClass().getName());
    }

    /**
     * Checks if the given key is ok for use, i.e. it is a master key or has at least one valid binding signature
     */
    boolean isKeyValid(final PGPPublicKey key, final PGPKeyWrapper masterKey) {
        // Keys below version 4 are rejected before the master check, so such a master key is never
        // listed either.
        if (key.getVersion() < 4) {
            return false;
        }
        // A master key is accepted without inspecting its own signatures.
        if (key.isMasterKey()) {
            return true;
        }
        // Cutoff of the current UTC time plus one day. Signatures dated after it are ignored.
        final Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        nowCal.add(Calendar.DAY_OF_YEAR, 1);
        final Date nowPlusOneDay = nowCal.getTime();
        PGPSignature selfCert = null;
        PGPSignature revocation = null;
        final Iterator<PGPSignature> iter = key.getSignatures();
        Date keyCreationTime = key.getCreationTime();

        while (iter.hasNext()) {
            final PGPSignature sig = iter.next();
            final int type = sig.getSignatureType();

            // Only signatures issued by the master key count, and only subkey bindings or subkey
            // revocations.
            if (sig.getKeyID() != masterKey.getKeyId()) {
                continue;
            }

            if (type != PGPSignature.SUBKEY_BINDING
                    && type != PGPSignature.SUBKEY_REVOCATION) {
                continue;
            }

            // the signature is too far in the future
            if (sig.getCreationTime().after(nowPlusOneDay)) {
                continue;
            }

            // the signature is created before the key!
            if (sig.getCreationTime().before(keyCreationTime)) {
                continue;
            }
            // A signature whose hashed Exportable subpacket is false is ignored.
            if (sig.getHashedSubPackets() != null && sig.getHashedSubPackets().hasSubpacket(SignatureSubpacketTags.EXPORTABLE)) {
                final SignatureSubpacket p = sig.getHashedSubPackets().getSubpacket(SignatureSubpacketTags.EXPORTABLE);
                if (!((Exportable) p).isExportable()) {
                    // skip non-exportable signatures
                    continue;
                }
            }

            if (type == PGPSignature.SUBKEY_BINDING) {
                // verify some Subkey Binding
                try {
                    // The binding must verify as the master key certifying this subkey. A failure
                    // or PGPException discards it.
                    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), masterKey.getPublicKey());
                    if (!sig.verifyCertification(masterKey.getPublicKey(), key)) {
                        continue; // self cert is invalid
                    }
                } catch (final PGPException e) {
                    Log.w(LOGTAG, "unable to verify signature", e);
                    continue;
                }

                boolean needsPrimaryBinding = false;
                // A signing-capable algorithm needs an embedded primary key binding when the key
                // flags include SIGN_DATA, or when there are no key flags at all. Example: an RSA
                // subkey whose flags say encrypt only needs none, while an ECDSA subkey without
                // flags needs one.
                if (PGPKeyRingWrapper.ALGORITHMS_FOR_SIGNING.contains(Integer.valueOf(key.getAlgorithm()))) {
                    if (sig.getHashedSubPackets() != null && sig.getHashedSubPackets().hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
                        final int flags = ((KeyFlags) sig.getHashedSubPackets().getSubpacket(SignatureSubpacketTags.KEY_FLAGS)).getFlags();
                        if ((flags & KeyFlags.SIGN_DATA) == KeyFlags.SIGN_DATA) {
                            needsPrimaryBinding = true;
                        }
                    } else {
                        needsPrimaryBinding = true;
                    }
                }

                if (needsPrimaryBinding) {
                    boolean ok = false;
                    try {
                        if (sig.getUnhashedSubPackets() != null) {
                            // Each embedded PRIMARYKEY_BINDING is verified with the subkey as
                            // signer. A failing one stops the loop, leaving ok as set by earlier
                            // successes. With no unhashed subpackets, ok stays false and the
                            // binding is discarded.
                            final PGPSignatureList list = sig.getUnhashedSubPackets().getEmbeddedSignatures();

                            for (int i = 0; i < list.size(); ++i) {
                                final PGPSignature subsig = list.get(i);

                                if (subsig.getSignatureType() == PGPSignature.PRIMARYKEY_BINDING) {
                                    subsig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), key);
                                    if (!subsig.verifyCertification(masterKey.getPublicKey(), key)) {
                                        break;
                                    }
                                    ok = true;
                                }
                            }
                        }
                    } catch (final Exception e) {
                        // Any exception here, including runtime ones, discards this binding.
                        Log.w(LOGTAG, "unable to check embedded signature", e);
                        continue;
                    }
                    if (!ok) {
                        continue;
                    }
                }

                // if this is the most recent use it until we get a revocation
                if (selfCert == null) {
                    selfCert = sig;
                } else {
                    // Keeps the newest binding; on equal creation times the one seen later wins.
                    if (!sig.getCreationTime().before(selfCert.getCreationTime())) {
                        selfCert = sig;
                    }
                }
                if (revocation != null) {
                    // A revocation older than the current binding is cleared.
                    if (selfCert.getCreationTime().after(revocation.getCreationTime())) {
                        revocation = null;
                    }
                }

            } else {
                // check subkey revocation
                boolean verifyCertification;
                try {
                    sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), masterKey.getPublicKey());
                    // A revocation is verified like a binding and kept only if it is not older
                    // than the current binding. Example: a binding at t=10 and a revocation at t=5
                    // leaves the revocation unset.
                    verifyCertification = sig.verifyCertification(masterKey.getPublicKey(), key);
                } catch (final PGPException e) {
                    Log.w(LOGTAG, "unable to verify signature", e);
                    continue;
                }
                if (verifyCertification) {
                    if (selfCert == null || !selfCert.getCreationTime().after(sig.getCreationTime())) {
                        revocation = sig;
                    }
                }
            }
        }
        // A subkey is valid when at least one binding passed every check; the tracked revocation
        // is not consulted in this result.
        return selfCert != null;
    }

    /**
     * Return true if this keychain is valid, i.e. contains at least one user id, one key and a master key
     *
     * @return true if valid, otherwise false
     */
    public boolean isValid() {
        // In the public wrapper, getKeys holds only keys that passed isKeyValid, so a master key
        // below version 4 makes hasMasterKey false, and getUserIds holds only self-certified,
        // unrevoked ids.
        return !this.getKeys().isEmpty() && this.hasMasterKey() && !this.getUserIds().isEmpty();
    }

    /**
     * Locate the master key in the given keyring, and fill the given userIds list with all known ids for this key ring
     *
     * @return wrapped master key
     */
    PGPPublicKeyWrapper fillUserIdsAndGetMasterKey(final PGPKeyRing ring, final List<String> userIds) {
        // Uses the first master key found. The list is cleared before filling, so it acts as an
        // output parameter. The method throws if the ring has no master key.
        for (final Iterator<PGPPublicKey> iter = ring.getPublicKeys(); iter.hasNext();) {
            final PGPPublicKey key = iter.next();
            if (key.isMasterKey()) {
                userIds.clear();

                for (final Iterator<String> it = key.getUserIDs(); it.hasNext();) {
                    final String userId = it.next();
                    if (this.verifyCertificateForUser(userId, key)) {
                        userIds.add(userId);
                    }
                }

                return PGPPublicKeyWrapper.wrapPGPMasterKey(key);
            }
        }
        throw new IllegalStateException("No master key found in key ring. This should never happened");
    }

    /**
     * Return true if the given user id has a valid self certification which is not revoked by a newer revocation
     */
    @SuppressWarnings("unchecked")
    private boolean verifyCertificateForUser(final String userId, final PGPPublicKey key) {
        // Tracks the newest verified self-certification and the newest verified revocation of this
        // user id.
        PGPSignature revocation = null;
        PGPSignature selfCert = null;

        final Iterator<PGPSignature> signatures = cast(key.getSignaturesForID(userId));
        final Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        nowCal.add(Calendar.DAY_OF_YEAR, 1);
        final Date nowPlusOneDay = nowCal.getTime();
        // key is the master key here, so its own id identifies self-signatures.
        final long masterKeyId = key.getKeyID();

        if (signatures != null) {
            while (signatures.hasNext()) {
                final PGPSignature sig = signatures.next();
                final long certId = sig.getKeyID();
                final int type = sig.getSignatureType();

                // Only the four certification types and certification revocation are considered;
                // other signature types on the id are skipped.
                if (type != PGPSignature.DEFAULT_CERTIFICATION
                        && type != PGPSignature.NO_CERTIFICATION
                        && type != PGPSignature.CASUAL_CERTIFICATION
                        && type != PGPSignature.POSITIVE_CERTIFICATION
                        && type != PGPSignature.CERTIFICATION_REVOCATION) {
                    continue;
                }
                if (sig.getCreationTime().after(nowPlusOneDay)) {
                    continue; // cert is too far in the future
                }
                if (sig.getHashedSubPackets() != null && sig.getHashedSubPackets().hasSubpacket(SignatureSubpacketTags.EXPORTABLE)) {
                    final SignatureSubpacket p = sig.getHashedSubPackets().getSubpacket(SignatureSubpacketTags.EXPORTABLE);
                    if (!((Exportable) p).isExportable()) {
                        continue; // skip non-exportable signatures
                    }
                }
                // only self certifications are considered
                if (certId == masterKeyId) {
                    boolean verifyCertification;
                    try {
                        // Verification uses the master key as signer over the user id string, so a
                        // PGPException or a bad signature skips it.
                        sig.init(new JcaPGPContentVerifierBuilderProvider().setProvider("SC"), key);
                        verifyCertification = sig.verifyCertification(userId, key);
                    } catch (final PGPException e) {
                        Log.w(LOGTAG, "unable to verify signature", e);
                        continue;
                    }
                    if (!verifyCertification) {
                        continue;
                    }
                } else {
                    continue;
                }
                // store the newest cert or cancel if revocation is the newest
                switch (type) {
                case PGPSignature.DEFAULT_CERTIFICATION:
                case PGPSignature.NO_CERTIFICATION:
                case PGPSignature.CASUAL_CERTIFICATION:
                case PGPSignature.POSITIVE_CERTIFICATION:
                    if (selfCert == null) {
                        selfCert = sig;
                    } else {
                        // A strict comparison: on equal creation times, the certification seen
                        // first stays.
                        if (selfCert.getCreationTime().before(sig.getCreationTime())) {
                            selfCert = sig;
                        }
                    }
                    if (revocation != null) {
                        // A stored revocation is dropped only when it is strictly older than the
                        // newest self-certification.
                        if (revocation.getCreationTime().before(selfCert.getCreationTime())) {
                            revocation = null;
                        }
                    }
                    break;
                case PGPSignature.CERTIFICATION_REVOCATION:
                    // A revocation older than the current self-certification is ignored. Otherwise
                    // the newest revocation is kept.
                    if (selfCert != null && selfCert.getCreationTime().after(sig.getCreationTime())) {
                        continue;
                    }
                    if (revocation == null) {
                        revocation = sig;
                        continue;
                    }
                    if (revocation.getCreationTime().before(sig.getCreationTime())) {
                        revocation = sig;
                    }
                }

            }
        }
        // Example: a certification at t=10 and a revocation at t=20 gives false; adding a
        // certification at t=30 clears the revocation and gives true.
        return selfCert != null && revocation == null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(final Object o) {
        return (T) o;
    }

    /**
     * Returns a list of keys associated with this keyring
     *
     * @return list of wrapped pgp keys
     */
    public abstract List<PGPKeyWrapper> getKeys();

    /**
     * Returns a list of userIDs associated with this keyring
     *
     * @return list of user ids
     */
    public abstract List<String> getUserIds();

    /**
     * Return true if the encapsulated keyring is a secret one
     */
    public abstract boolean isSecret();

}
