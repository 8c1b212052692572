/*
 * Parses a dashcam GPS text track into Android Location points. Both constructors pass the text to
 * loadLocationsFromContent, which splits it on CRLF, reads the start time from the first line and
 * the end time from the last, and turns each pair of lines in between into one Location through
 * DvrLocation. The list can hold null entries: validLocationPoints drops them, allLocationPoints
 * keeps them, and locationForTimestamp searches only non-null ones. Both point lists are built on
 * first call and then reused.
 */
package ro.fentara.forddashcam.models.drivers.dashcam_device;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * GPS track recorded by the dashcam alongside a video: a start time line, pairs of GPRMC lines and an end time line.
 */
class DashcamGPSData {

    private Time videoEndTime;
    private Time videoStartTime;
    String fileContent;
    /**
     * Parsed points in file order; null entries are possible, which is why every reader here skips
     * them.
     */
    private ArrayList<Location> locations;
    /**
     * Once set it is returned as is, so loading new content later does not refresh it.
     */
    ArrayList<Location> validLocationPoints;
    ArrayList<Location> allLocationPoints;

    DashcamGPSData(String content) {
        loadLocationsFromContent(content);
    }

    DashcamGPSData(Path path) throws IOException {
        String content = FileUtils.readFileToString(
                new File(String.valueOf(path)), StandardCharsets.UTF_8);
        if (content != null) {
            loadLocationsFromContent(content);
        }
    }


    /**
     * Collects runs of non-null points between nulls and appends each run, so the result is every
     * non-null point in its original order; e.g. [a, b, null, c] gives [a, b, c].
     */
    ArrayList<Location> validLocationPoints() {
        if (validLocationPoints == null) {
            ArrayList<Location> pieces = new ArrayList<>();
            ArrayList<Location> currentPiece = null;
            for (int i = 0; i < locations.size(); i++) {
                Location loc = locations.get(i);
                if (loc != null) {
                    if (currentPiece == null) {
                        currentPiece = new ArrayList<>();
                    }
                    currentPiece.add(loc);
                } else {
                    if (currentPiece != null) {

                        pieces.addAll(currentPiece);
                    }
                    currentPiece = null;
                }
            }
            if (currentPiece != null) {

                pieces.addAll(currentPiece);

            }
            validLocationPoints = new ArrayList<>(pieces);
        }
        return validLocationPoints;
    }

    ArrayList<Location> allLocationPoints() {
        if (allLocationPoints == null) {
            if (locations != null) {
                allLocationPoints = new ArrayList<>(locations);
            } else {
                allLocationPoints = new ArrayList<>();
            }
        }
        return allLocationPoints;
    }

    // -----------------------------------------------------------------------------------------------------------------
    // LOGIC
    // -----------------------------------------------------------------------------------------------------------------

    Location locationForTimestamp(Date timestamp) {
        long nearest_nanos = Long.MAX_VALUE;
        Location nearest = null;
        for (int i = 0; i < locations.size(); i++) {
            Location loc = locations.get(i);
            if (loc == null) {
                continue;
            }
            long diffNtpOne = Math.abs(loc.getTime() - timestamp.getTime());

            // The difference is in milliseconds, since both getTime values are; strict less-than
            // keeps the earliest point on a tie, and null comes back when there is no non-null
            // point.
            if (diffNtpOne < nearest_nanos) {
                nearest = loc;
                nearest_nanos = diffNtpOne;

            }
        }
        return nearest;
    }

    void loadVideoStartTime(String content) {
        // The text after the marker must parse as hh:mm:ss by Time.valueOf; a missing marker makes
        // get(1) throw, and the caller catches both cases.
        String a[] = content.split("\\$GPSCAMTIME ");
        ArrayList<String> gtl = new ArrayList(Arrays.asList(a));
        videoStartTime = Time.valueOf(gtl.get(1));
    }

    void loadVideoEndTime(String content) {
        String a[] = content.split("\\$GPSENDTIME ");
        ArrayList<String> gtl = new ArrayList(Arrays.asList(a));
        videoEndTime = Time.valueOf(gtl.get(1));
    }

    void loadLocationsFromContent(String fileContent) {
        this.fileContent = fileContent;

        String a[] = fileContent.split("\r\n");
        ArrayList<String> gl = new ArrayList(Arrays.asList(a));
        // Any exception stops parsing silently, keeping whatever points were added before it.
        try {
            // Created before the header is parsed, so a failure there still leaves an empty list
            // rather than null.
            locations = new ArrayList<>();
            loadVideoStartTime(gl.get(0));
            loadVideoEndTime(gl.get(gl.size() - 1));
            // each location is described by two consecutive lines
            for (int i = 1; i < gl.size() - 1; i += 2) {
                Location loc = DvrLocation.locationFromGPRMC(gl.get(i), gl.get(i + 1));
                locations.add(loc);

            }
        } catch (Exception ex) {
        }

    }
}
