package com.melletix.k9.mail;

import java.security.cert.X509Certificate;

/**
 * The server's certificate chain could not be validated. Carries the chain and a readable
 * description of it, so the user can decide to accept the certificate under the given alias.
 */
public class CertificateValidationException extends MessagingException {
    private static final long serialVersionUID = 1L;

    private X509Certificate[] chain;
    private String chainInfo;
    private String alias;
    private String additionalMessage;

    public CertificateValidationException(String message) {
        super(message);
    }

    public CertificateValidationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public X509Certificate[] getChain() {
        return chain;
    }

    public void setChain(X509Certificate[] chain) {
        this.chain = chain;
    }

    public String getChainInfo() {
        return chainInfo;
    }

    public void setChainInfo(String chainInfo) {
        this.chainInfo = chainInfo;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * The additional message, when set, is appended in brackets, so dialogs showing the message
     * also tell why no chain could be shown.
     */
    @Override
    public String getMessage() {
        return additionalMessage == null ? super.getMessage() : super.getMessage() + " (" + additionalMessage + ")";
    }

    public void setAdditionalMessage(String additionalMessage) {
        this.additionalMessage = additionalMessage;
    }
}
