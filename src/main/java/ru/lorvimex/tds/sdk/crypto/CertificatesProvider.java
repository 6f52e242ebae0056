package ru.lorvimex.tds.sdk.crypto;

/** The caller's source of each directory server's certificates. */
public interface CertificatesProvider {
    TransactionCertificates getCerts(String directoryServerId);
}
