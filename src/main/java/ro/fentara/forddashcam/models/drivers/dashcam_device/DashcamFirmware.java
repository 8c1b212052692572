/*
 * Holds name, version and build for the Amba and NXP firmware images. The no-argument constructor
 * reads the firmware bundled with the app from a properties asset, and is the only path that also
 * fills the firmware file paths. The two-string constructor instead splits each reported version
 * string on spaces into name, version and build. toString joins both halves into one line and uses
 * "Error" for a half that lacks a name or version.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import ro.fentara.forddashcam.app.AppHolder;

public class DashcamFirmware {
    private static final String TAG = "DashcamFirmware";
    private static final boolean D = true;

    /**
     * Path inside the app's assets; the Amba and NXP readers each open this same file on their
     * own.
     */
    private static final String ASSET_FIRMWARE_INFO_PROPERTIES = "firmware/firmware_info.properties";

    //Amba firmware properties
    private String ambaFirmwareName;
    private String ambaFirmwareVersion;
    private String ambaFirmwareBuild;
    /**
     * Only the no-argument constructor sets the two path fields; with the other constructor they
     * stay null.
     */
    private String ambaFimrwarePath;

    //NXP firmware properties
    private String nxpFirmwareName;
    private String nxpFirmwareVersion;
    private String nxpFirmwareBuild;
    private String nxpFirmwarePath;

    //Getters
    public String getAmbaFirmwareName() {
        return ambaFirmwareName;
    }

    public String getAmbaFirmwareVersion() {
        return ambaFirmwareVersion;
    }

    public String getAmbaFirmwareBuild() {
        return ambaFirmwareBuild;
    }

    public String getNxpFirmwareName() {
        return nxpFirmwareName;
    }

    public String getNxpFirmwareVersion() {
        return nxpFirmwareVersion;
    }

    public String getNxpFirmwareBuild() {
        return nxpFirmwareBuild;
    }

    public String getNxpFirmwarePath() {
        return nxpFirmwarePath;
    }

    public String getAmbaFimrwarePath() {
        return ambaFimrwarePath;
    }

    /**
     * Reads the Amba fields and then the NXP fields from the bundled asset; a read failure leaves
     * that half null.
     */
    public DashcamFirmware(){
        buildInfoForEmbedddedAmbaFirmware();
        buildInfoForEmbeddedNXPFirmware();
    }

    /**
     * Both arguments must be non-null because each parser calls split on them directly.
     */
    public DashcamFirmware(String currentAmbaFirmwareVersion, String currentNxpFirmwareVersion) {
        //Amba Firmware Properties
        this.ambaFirmwareName = getAmba_CurrentFirmwareName(currentAmbaFirmwareVersion);
        this.ambaFirmwareVersion = getAmba_CurrentFirmwareVersion(currentAmbaFirmwareVersion);
        this.ambaFirmwareBuild = getAmba_CurrentFirmwareBuild(currentAmbaFirmwareVersion);

        //NXP Firmware Properties
        this.nxpFirmwareName = getNXP_CurrentFirmwareName(currentNxpFirmwareVersion);
        this.nxpFirmwareVersion = getNXP_CurrentFirmwareVersion(currentNxpFirmwareVersion);
        this.nxpFirmwareBuild = getNXP_CurrentFirmwareBuild(currentNxpFirmwareVersion);
    }

    private void buildInfoForEmbedddedAmbaFirmware(){
        AssetManager assetManager = AppHolder.getInstance().getAssets();
        InputStream inputStream = null;
        Properties properties;
        try {
            inputStream = assetManager.open(ASSET_FIRMWARE_INFO_PROPERTIES);
            properties = new Properties();
            properties.load(inputStream);
            // The fields are filled only when a marker key is present; otherwise they stay null
            // without any error.
            if(properties.containsKey("forddashcam")){
                this.ambaFirmwareName = properties.getProperty("amba_firmware_name");
                this.ambaFirmwareVersion = properties.getProperty("amba_firmware_version");
                this.ambaFirmwareBuild = properties.getProperty("amba_firmware_build");
                this.ambaFimrwarePath =  properties.getProperty("amba_firmware_path");
            }
        } catch(Exception e) {
            // Any open or parse failure is only printed, so the object is still built with null
            // Amba fields.
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    // Closed in finally so the asset stream is released on both the success and
                    // the failure path.
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void buildInfoForEmbeddedNXPFirmware(){
        AssetManager assetManager = AppHolder.getInstance().getAssets();
        InputStream inputStream = null;
        Properties properties;
        try {
            inputStream = assetManager.open(ASSET_FIRMWARE_INFO_PROPERTIES);
            properties = new Properties();
            properties.load(inputStream);
            if(properties.containsKey("forddashcam")){
                this.nxpFirmwareName = properties.getProperty("nxp_firmware_name");
                this.nxpFirmwareVersion = properties.getProperty("nxp_firmware_version");
                this.nxpFirmwareBuild = properties.getProperty("nxp_firmware_build");
                this.nxpFirmwarePath = properties.getProperty("nxp_firmware_path");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        }
    }

    private String getAmba_CurrentFirmwareName(String theString) {
        // Tokens come from splitting on single spaces: for "A B C", index 0 is the name "A", index
        // 1 the version "B" and index 2 the build "C".
        String[] args = theString.split(" ");
        String fileName = null;
        try {
            // A missing token throws ArrayIndexOutOfBoundsException, which is caught so that the
            // value stays null.
            fileName = args[0];
        } catch (Exception e) {
        }
        return fileName;
    }

    private String getAmba_CurrentFirmwareVersion(String theString) {
        String[] args = theString.split(" ");
        String fileVersion = null;
        try {
            fileVersion = args[1];
        } catch (Exception e) {
        }
        return fileVersion;
    }

    private String getAmba_CurrentFirmwareBuild(String theString) {
        String[] args = theString.split(" ");
        // When there are fewer than three tokens, the build keeps this default "(0)" rather than
        // null.
        String build = "(0)";
        try {
            build = args[2];
        } catch (Exception e) {
        }
        return build;
    }

    private String getNXP_CurrentFirmwareName(String theString) {
        String[] args = theString.split(" ");
        String fileName = null;
        try {
            fileName = args[0];
        } catch (Exception e) {
        }
        return fileName;
    }

    private String getNXP_CurrentFirmwareVersion(String theString) {
        String[] args = theString.split(" ");
        String fileVersion = null;
        try {
            fileVersion = args[1];
        } catch (Exception e) {
        }
        return fileVersion;
    }

    private String getNXP_CurrentFirmwareBuild(String theString) {
        String[] args = theString.split(" ");
        String build = "(0)";
        try {
            build = args[2];
        } catch (Exception e) {
        }
        return build;
    }

    @Override
    public String toString(){
        String ambaFirmwareInfo = "Error";
        // A half is shown only when both name and version are non-null, and the build is appended
        // directly after the version with no space.
        if(ambaFirmwareName != null && ambaFirmwareVersion != null){
            ambaFirmwareInfo = ambaFirmwareName + " " + ambaFirmwareVersion + ambaFirmwareBuild ;
        }

        String nxpFirmwareInfo = "Error";
        if(nxpFirmwareName != null && nxpFirmwareVersion != null){
            nxpFirmwareInfo =  nxpFirmwareName + " " + nxpFirmwareVersion + nxpFirmwareBuild;
        }

        // For inputs "A B C" and "X Y" the result is "A BC / X Y(0)".
        return ambaFirmwareInfo + " / " + nxpFirmwareInfo;
    }
}
