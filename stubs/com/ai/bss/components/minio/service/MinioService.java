package com.ai.bss.components.minio.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the MinIO component (outside code; no MinIO server can be had here): each bucket is
 * a folder under minio.stub.folder, each object a file in it.
 */
@Service
public class MinioService {

    @Value("${minio.stub.folder:minio-data}")
    private String folder;

    public void putObject(String bucketName, String objectName, InputStream stream, String contentType) {
        Path target = objectPath(bucketName, objectName);
        try {
            Files.createDirectories(target.getParent());
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getObjectUrl(String bucketName, String objectName) {
        return objectPath(bucketName, objectName).toUri().toString();
    }

    private Path objectPath(String bucketName, String objectName) {
        return Paths.get(folder, bucketName, objectName).toAbsolutePath();
    }
}
