/*
 * Credentials, endpoint and bucket for an OSS upload.
 */
package com.xiezhu.oss;

/**
 * OSS上传授权
 */
public class OssAuth {
    public String accessKeyId;
    public String accessKeySecret;
    public String endpoint;
    public String bucket;
}
