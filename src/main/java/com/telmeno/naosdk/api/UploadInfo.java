/*
 * Immutable bundle of five strings for an upload: s3key, acl, signature, policy and awsKey. All
 * five are fixed at construction and exposed through getters.
 */
package com.telmeno.naosdk.api;

public final class UploadInfo {
    /**
     * Fields are package-private and final, so code in this package can read them without the
     * getters.
     */
    final String s3key;
    final String acl;
    final String signature;
    final String policy;
    final String awsKey;

    public UploadInfo(String s3key,
                      String acl,
                      String signature,
                      String policy,
                      String awsKey) {
        this.s3key = s3key;
        this.acl = acl;
        this.signature = signature;
        this.policy = policy;
        this.awsKey = awsKey;
    }

    public String getS3key() {
        return s3key;
    }

    public String getAcl() {
        return acl;
    }

    public String getSignature() {
        return signature;
    }

    public String getPolicy() {
        return policy;
    }

    public String getAwsKey() {
        return awsKey;
    }

    @Override
    public String toString() {
        // Concatenates all five fields in declaration order, and a null field appears as the text
        // null.
        return "UploadInfo{" +
                "s3key=" + s3key +
                ",acl=" + acl +
                ",signature=" + signature +
                ",policy=" + policy +
                ",awsKey=" + awsKey +
        "}";
    }
}
