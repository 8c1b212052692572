/*
 * Stand-in for the car head-unit client library (com.velrario), which no registry serves.
 */
package com.velrario.managers.file.filetypes;

import com.velrario.proxy.rpc.enums.FileType;

/**
 * An image for the head unit, from an app resource or from raw bytes. fileName is the name it is
 * stored under on the head unit.
 */
public class SdlArtwork {

    private final String fileName;
    private final FileType fileType;
    private final int resourceId;
    private final byte[] data;
    private final boolean persistent;
    private boolean templateImage;

    public SdlArtwork(String fileName, FileType fileType, int resourceId, boolean persistent) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.resourceId = resourceId;
        this.data = null;
        this.persistent = persistent;
    }

    public SdlArtwork(String fileName, FileType fileType, byte[] data, boolean persistent) {
        this.fileName = fileName;
        this.fileType = fileType;
        this.resourceId = 0;
        this.data = data;
        this.persistent = persistent;
    }

    public String getName() {
        return fileName;
    }

    public void setTemplateImage(boolean templateImage) {
        this.templateImage = templateImage;
    }
}
