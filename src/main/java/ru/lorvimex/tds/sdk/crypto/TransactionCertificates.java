package ru.lorvimex.tds.sdk.crypto;

import java.security.cert.X509Certificate;

/** A directory server's certificates: the one whose key encrypts device data, and the CA the ACS chains end at. */
public final class TransactionCertificates {
    private final X509Certificate deviceInfoCertificate;
    private final X509Certificate dsCaCertificate;

    public TransactionCertificates(X509Certificate deviceInfoCertificate, X509Certificate dsCaCertificate) {
        this.deviceInfoCertificate = deviceInfoCertificate;
        this.dsCaCertificate = dsCaCertificate;
    }

    public X509Certificate getDeviceInfoCertificate() {
        return deviceInfoCertificate;
    }

    public X509Certificate getDsCaCertificate() {
        return dsCaCertificate;
    }
}
