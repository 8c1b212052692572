/*
 * Stand-in for the dashcam's command logic (a device; not rebuilt: a plain stand-in that lets the
 * app's code run). It answers the app's requests (preferences, card, recorder, clock, Wi-Fi
 * access point, live view, firmware, sensors, GPS, LED) from its own state: a SET changes what a
 * later GET returns, recording and snapshots add files to the card (DashcamCard), format empties
 * it and reports the card's state as an insert does, firmware upgrades take the version written on
 * the first line of the image uploaded to the card's /OTA/ folder, and the GPS streams NMEA
 * sentences computed from a position, speed and satellites. Replies and unsolicited packets go to the phone through
 * the Link, posted on the main looper. A test may read and set the public state, make the next
 * reply of a command family carry an error (failNext) or silence a family (silent).
 * While live view is on, its stream is served (DashcamCard.stream).
 */
package standin.dashcam;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class Dashcam {

    /** The link back to the phone, provided by DashcamBle. */
    public interface Link {
        void send(Map<String, String> packet);      // one JSON packet to the phone (indication)
        void restart(long downMillis);               // drop the BLE link, come back after downMillis
    }

    private static final String FORD = "DCIM/100MEDIA/FORD/";
    private static final String INFO = "amba.dcf.info.";
    private static final String EJECTED = "error.rc_dcf.ejected";
    private static final String NOT_INSERTED = "error.rc_rec.card_not_inserted";
    private static final String CARD_FULL = "error.rc_rec.card_is_full";
    private static final String BAD_IMAGE = "error.rc_dfu.image";
    private static final long BYTES_PER_SECOND = 1500000;     // what the encoder writes, ~12 Mbit/s
    private static final long CLUSTER = 32768;
    private static final long COLD_START_MILLIS = 30000;      // time to a fix after a cold start

    public final String name;
    private DashcamCard card;
    private Link link;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** The settings by their full key, e.g. "ambaPref.recordInLoop". */
    public final Map<String, String> prefs = new LinkedHashMap<>();
    public boolean recorderEnabled, recording, liveView, wifiOn;
    private int eventsRunning;
    /** The date the phone set last (null until it does); the clock runs on from it. */
    public Date dateSet;
    private long clockBase = System.currentTimeMillis(), clockAt = SystemClock.uptimeMillis();

    /** Firmware as reported, "<name> <version> <build>" (the defaults are older than the app's
     *  packaged firmware; a test sets them as it needs); the LP upgrade needs a 1.04 boot. */
    public String ambaApp = "DCAMBA 2.0.0 (200)", lpApp = "DCLP 1.0.0 (100)", lpBoot = "DCLPBOOT 1.04 (104)";
    /** How long the BLE link stays away while the Amba firmware is flashed. */
    public long ambaRebootMillis = 15000;
    private String dfuError;
    private long ambaImageLength;
    private int ambaFlashDate = yyyymmdd(new Date());

    public boolean shockArmed, crashArmed, testMode;
    public final Map<String, String> crashParams = new LinkedHashMap<>(), shockParams = new LinkedHashMap<>();
    /** What the sensor board reports (gx, gy, gz, temp, ign, push_ok, push_s1, push_s2, irq, stemp). */
    public final Map<String, String> systemState = new LinkedHashMap<>();

    public boolean gpsStreaming;
    /** Degrees (north and east positive), knots and degrees from north; moves every second. */
    public double latitude = 44.4268, longitude = 26.1025, speedKnots, course;
    /** Satellites in view, each {id, elevation, azimuth, SNR}; SNR 0 when not tracked. */
    public final List<int[]> gpsSatellites = new ArrayList<>(Arrays.asList(new int[]{5, 62, 48, 42},
            new int[]{13, 40, 120, 38}, new int[]{15, 25, 200, 33}, new int[]{18, 71, 300, 45},
            new int[]{24, 33, 260, 36}));
    public final List<int[]> glonassSatellites = new ArrayList<>(Arrays.asList(new int[]{65, 45, 90, 35},
            new int[]{72, 20, 150, 30}, new int[]{81, 55, 310, 40}));
    private long fixAt;

    /** The last LED command as received (ledID, pwmR, pwmG, pwmB). */
    public Map<String, String> led;
    /** Request header ("P", "D", "R", "T", "W", "Q", "K", "X", "G") -> the error ("e") that the
     *  next reply of that family carries instead of doing the command. */
    public final Map<String, String> failNext = new HashMap<>();
    /** Request headers whose requests get no reply at all. */
    public final Set<String> silent = new HashSet<>();

    public Dashcam(String name, DashcamCard card) {
        this.name = name;
        this.card = card;
        String[] defaults = {"recordInLoop", "1", "videoRecDuration", "60", "eventRecDuration", "60",
                "videoCache", "1", "imageSensorFormat", "0", "blendGPS", "1", "blendTimestamp", "1",
                "blendSpeed", "1", "audioVolume", "1", "videoBrightness", "0", "videoContrast", "0",
                "videoColor", "0", "shockLevel", "0", "tiltLevel", "0", "crashLevel", "1",
                "hardwareID", String.format("%08X", name.hashCode()), "wifi.SSID", name,
                "wifi.PASSWORD", "1234567890", "wifi.CH", "6", "oneTimeRecord", "0",
                "startWithIgnition", "1", "clock", "0", "shutdownTemp", "85", "continousRecording", "0"};
        for (int i = 0; i < defaults.length; i += 2) prefs.put("ambaPref." + defaults[i], defaults[i + 1]);
        for (String key : "thx tlx thy tly thz tlz wxh wxl wyh wyl wzh wzl rx ry rz mxh mxl myh mzh ct".split(" ")) {
            crashParams.put(key, "0");
        }
        for (String key : "tsw tsd dur ct".split(" ")) shockParams.put(key, "0");
        String[] state = {"gx", "0", "gy", "0", "gz", "1000", "temp", "25", "ign", "1", "push_ok", "0",
                "push_s1", "0", "push_s2", "0", "irq", "0", "stemp", "40"};
        for (int i = 0; i < state.length; i += 2) systemState.put(state[i], state[i + 1]);
    }

    public void setLink(Link link) {
        this.link = link;
    }

    /** Inserts a card, or ejects it with null; the dashcam reports the change unsolicited. */
    public void setCard(DashcamCard card) {
        this.card = card;
        if (card == null && recording) {
            recording = false;
            main.removeCallbacks(segment);
            send(packet("h", "s", "o", "0"));
        }
        send(cardStatus("h", "x"));
    }

    /** A collision: the crash sensor reports it and the crash clip is saved after the event time. */
    public void crash() {
        send(packet("h", "x", "o", "2", "state", "valid"));
        eventsRunning++;
        main.postDelayed(() -> {
            eventsRunning--;
            saved("crash", "4");
        }, seconds("eventRecDuration"));
    }

    /** One request from the phone (after framing/JSON decoding). */
    public void handle(Map<String, String> request) {
        String h = request.get("h");
        String o = request.get("o");
        if ("L".equals(h)) {
            led = new HashMap<>(request);
            return;
        }
        if (silent.contains(h)) return;
        String error = failNext.remove(h);
        if (error != null) {
            Map<String, String> reply = packet("h", h.toLowerCase(Locale.ROOT), "o", o, "ctrl", request.get("ctrl"),
                    "p", "D".equals(h) ? request.get("p") : null, "e", error);
            if ("D".equals(h) && "s".equals(o)) reply.put(INFO + "card_status", "0");
            send(reply);
            return;
        }
        switch (h) {
            case "P": pref(o, request.get("p"), request.get("v")); break;
            case "D": card(o, request.get("p")); break;
            case "R": rec(o); break;
            case "T": date(o, request); break;
            case "W": wifi(o); break;
            case "Q": liveView(o, request.get("ctrl")); break;
            case "K": firmware(o, request.get("upgrade"), request.get("file")); break;
            case "X": sensor(o, request); break;
            case "G": gps(o, request.get("p")); break;
            default: break;
        }
    }

    private void pref(String o, String key, String value) {
        if (o.equals("g")) {
            send(packet("h", "p", "o", "g", "p", key, "v", prefs.get(key)));
        } else if (prefs.containsKey(key) && value != null) {
            prefs.put(key, value);
            send(packet("h", "p", "o", "s", "p", key));
        } else {
            send(packet("h", "p", "o", "s", "e", "error.rc_pref.set"));
        }
    }

    private void card(String o, String key) {
        String e = card == null ? EJECTED : null;
        switch (o) {
            case "v":
                send(packet("h", "d", "o", "v", "p", key, "v", cardValue(key),
                        "e", key.equals(INFO + "card_status") ? null : e));
                break;
            case "s":
                send(cardStatus("h", "d", "o", "s"));
                break;
            case "f":
                if (card != null) card.format();
                send(packet("h", "d", "o", "f", "e", e));
                if (card != null) send(cardStatus("h", "x"));
                break;
            default:
                send(packet("h", "d", "o", o, "e", e));
                break;
        }
    }

    private Map<String, String> cardStatus(String... head) {
        Map<String, String> status = packet(head);
        if (card == null) {
            status.put(INFO + "card_status", "0");
            status.put("e", EJECTED);
            return status;
        }
        for (String key : new String[]{"card_status", "card_capacity", "free_capacity", "remaining_files", "full_state"}) {
            status.put(INFO + key, cardValue(INFO + key));
        }
        return status;
    }

    private String cardValue(String key) {
        if (card == null) return key.equals(INFO + "card_status") ? "0" : null;
        long capacity = card.capacityBytes();
        long free = card.freeBytes();
        long record = BYTES_PER_SECOND * seconds("videoRecDuration") / 1000;
        Object value;
        switch (key.substring(key.lastIndexOf('.') + 1)) {
            case "manufacturer_id": value = 3; break;
            case "application_id": value = "SD"; break;
            case "product_name": value = "SD" + (capacity >> 30) + "G"; break;
            case "product_rev": value = "8.0"; break;
            case "product_sn": value = String.format("%08X", card.root().getAbsolutePath().hashCode()); break;
            case "manufacture_year": value = 2023; break;
            case "manufacture_month": value = 6; break;
            case "capacity": case "card_capacity": value = capacity; break;
            case "max_speed": value = 25; break;
            case "total_clusters": value = capacity / CLUSTER; break;
            case "unused_clusters": value = free / CLUSTER; break;
            case "bytes_per_sector": value = 512; break;
            case "sectors_per_cluster": value = CLUSTER / 512; break;
            case "cluster_group": value = capacity / CLUSTER / 1024; break;
            case "unused_cluster_group": value = free / CLUSTER / 1024; break;
            case "card_status": value = 1; break;
            case "used_capacity": value = capacity - free; break;
            case "free_capacity": value = free; break;
            case "one_record_size": value = record; break;
            case "video_files": value = count("VIDEO"); break;
            case "crash_files": value = count("CRASH"); break;
            case "shock_files": value = count("PARK"); break;
            case "event_files": value = count("EVENT"); break;
            case "image_files": value = count("SNAPSHOT"); break;
            case "remaining_files": value = free / record; break;
            case "full_state": value = card.full() ? 1 : 0; break;
            default: return null;
        }
        return String.valueOf(value);
    }

    private int count(String folder) {
        File[] files = new File(card.root(), FORD + folder).listFiles((dir, file) -> !file.toUpperCase(Locale.ROOT).endsWith(".THM"));
        return files == null ? 0 : files.length;
    }

    private void rec(String o) {
        if (o.equals("1") || o.equals("4") || o.equals("6") || o.equals("8")) {
            String e = card == null ? NOT_INSERTED : card.full() ? CARD_FULL : null;
            if (e != null) {
                send(packet("h", "r", "o", o, "e", e));
                return;
            }
        }
        switch (o) {
            case "0":
                recorderEnabled = false;
                stopRecording();
                break;
            case "1":
                recorderEnabled = true;
                break;
            case "4":
                if (!recording) {
                    recording = true;
                    main.postDelayed(segment, seconds("videoRecDuration"));
                }
                break;
            case "5":
                stopRecording();
                break;
            case "6":
                eventsRunning++;
                main.postDelayed(() -> {
                    eventsRunning--;
                    saved("event", "5");
                }, seconds("eventRecDuration"));
                break;
            case "7":
                send(packet("h", "s", "o", recording || eventsRunning > 0 ? "1" : "0"));
                return;
            case "8":
                main.postDelayed(() -> saved("image", "6"), 500);
                break;
            default:
                break;
        }
        send(packet("h", "r", "o", o));
    }

    /** While recording, each video clip is closed and saved after the clip duration. */
    private final Runnable segment = new Runnable() {
        @Override
        public void run() {
            saved("video", "3");
            if (recording) main.postDelayed(this, seconds("videoRecDuration"));
        }
    };

    private void stopRecording() {
        if (!recording) return;
        recording = false;
        main.removeCallbacks(segment);
        main.postDelayed(() -> saved("video", "3"), 500);
    }

    /** Writes a file of the kind to the card and tells the phone (status opcode o, then for a
     *  snapshot its screennail); a card that fills up stops the recording and is reported full. */
    private void saved(String kind, String o) {
        if (card == null) return;
        boolean wasFull = card.full();
        card.record(kind);
        send(packet("h", "s", "o", o));
        if (kind.equals("image")) send(packet("h", "s", "o", "7"));
        if (!wasFull && card.full()) {
            if (recording) {
                recording = false;
                main.removeCallbacks(segment);
                send(packet("h", "s", "o", "0"));
            }
            send(packet("h", "x", INFO + "full_state", "1"));
        }
    }

    private void date(String o, Map<String, String> request) {
        Calendar calendar = Calendar.getInstance();
        if (o.equals("s")) {
            calendar.clear();
            calendar.set(Integer.parseInt(request.get("year")), Integer.parseInt(request.get("month")) - 1,
                    Integer.parseInt(request.get("day")), Integer.parseInt(request.get("hour")),
                    Integer.parseInt(request.get("min")), Integer.parseInt(request.get("sec")));
            dateSet = calendar.getTime();
            clockBase = dateSet.getTime();
            clockAt = SystemClock.uptimeMillis();
            send(packet("h", "t", "o", "s"));
        } else {
            calendar.setTimeInMillis(now());
            send(packet("h", "t", "o", "g", "year", "" + calendar.get(Calendar.YEAR),
                    "month", "" + (calendar.get(Calendar.MONTH) + 1), "day", "" + calendar.get(Calendar.DAY_OF_MONTH),
                    "hour", "" + calendar.get(Calendar.HOUR_OF_DAY), "min", "" + calendar.get(Calendar.MINUTE),
                    "sec", "" + calendar.get(Calendar.SECOND)));
        }
    }

    private void wifi(String o) {
        if (!o.equals("2")) wifiOn = o.equals("1");
        if (wifiOn) DashcamCard.AccessPoint.dashcam = this;
        send(packet("h", "w", "o", o, "v", o.equals("2") ? (wifiOn ? "1" : "0") : null));
    }

    private void liveView(String o, String ctrl) {
        if (o.equals("g")) {
            send(packet("h", "q", "o", "g", "ctrl", liveView ? "1" : "0"));
            return;
        }
        boolean on = "1".equals(ctrl);
        String e = on == liveView ? "error.rc_rtc.invalid_state" : null;
        liveView = on;
        DashcamCard.stream(on);
        send(packet("h", "q", "o", "s", "ctrl", ctrl, "e", e));
    }

    private void firmware(String o, String upgrade, final String file) {
        if (o.equals("0")) {
            send(packet("h", "k", "o", "0", "amba_app", ambaApp, "lp_app", lpApp, "lp_boot", lpBoot,
                    "amba_sys", partition(0), "amba_dsp", partition(1), "amba_rom", partition(2),
                    "amba_lnxk", partition(3), "amba_lnxr", partition(4), "dfu_err", dfuError));
            return;
        }
        if (card == null) {
            send(packet("h", "k", "o", "1", "e", EJECTED));
            return;
        }
        final File image = new File(card.root(), file.replaceFirst("^C:/", ""));
        final String version = version(image);
        if ("amba".equals(upgrade)) {
            // The image is checked when flashed; a bad one is reported on the next info request.
            send(packet("h", "k", "o", "1"));
            main.postDelayed(() -> {
                dfuError = version == null ? "invalid image " + file : null;
                if (version != null) {
                    ambaApp = version;
                    ambaImageLength = image.length();
                    ambaFlashDate = yyyymmdd(new Date(now()));
                }
                reboot();
                link.restart(ambaRebootMillis);
            }, 1000);
            return;
        }
        if (version == null) {
            send(packet("h", "k", "o", "1", "e", BAD_IMAGE));
            return;
        }
        send(packet("h", "k", "o", "1"));
        for (int percent = 10; percent <= 100; percent += 10) {
            final String p = String.valueOf(percent);
            main.postDelayed(() -> send(packet("h", "k", "o", "1", "p", p)), percent * 50);
        }
        main.postDelayed(() -> {
            lpApp = version;
            send(packet("h", "k", "o", "1"));
        }, 5500);
    }

    /** The version an image carries on its first line, "<name> <version> <build>", or null. */
    private static String version(File image) {
        try (BufferedReader in = new BufferedReader(new FileReader(image))) {
            String line = in.readLine();
            return line != null && line.trim().split(" +").length == 3 ? line.trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** One Amba partition record of the running firmware, base64: seven little-endian words
     *  (CRC32, version major.minor.patch.build, image length, load address, flash date, magic, flags). */
    private String partition(int index) {
        String[] parts = ambaApp.split(" ");
        String[] numbers = (parts.length > 1 ? parts[1] : "").split("\\.");
        int version = 0;
        for (int i = 0; i < 3; i++) version = version << 8 | (i < numbers.length ? number(numbers[i]) & 0xff : 0);
        version = version << 8 | (parts.length > 2 ? number(parts[2]) & 0xff : 0);
        CRC32 crc = new CRC32();
        crc.update((ambaApp + "/" + index).getBytes());
        ByteBuffer record = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt((int) crc.getValue()).putInt(version).putInt((int) ambaImageLength).putInt(index << 20)
                .putInt(ambaFlashDate).putInt(0x8732DFE6).putInt(0);
        return Base64.getEncoder().encodeToString(record.array());
    }

    private static int number(String text) {
        String digits = text.replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A firmware flash restarts the device: recording, live view, access point and GPS stop. */
    private void reboot() {
        main.removeCallbacksAndMessages(null);
        recording = false;
        eventsRunning = 0;
        liveView = false;
        DashcamCard.stream(false);
        wifiOn = false;
        gpsStreaming = false;
    }

    private void sensor(String o, Map<String, String> request) {
        Map<String, String> reply = packet("h", "x", "o", o);
        Map<String, String> values = new LinkedHashMap<>(request);
        values.remove("h");
        values.remove("o");
        switch (o) {
            case "0":
                if (values.containsKey("shock")) shockArmed = "1".equals(values.get("shock"));
                if (values.containsKey("crash")) crashArmed = "1".equals(values.get("crash"));
                if ("2".equals(values.get("test_mode"))) {
                    reply.put("test_mode", testMode ? "1" : "2");
                } else if (values.containsKey("test_mode")) {
                    testMode = "0".equals(values.get("test_mode"));
                }
                break;
            case "3": crashParams.putAll(values); break;
            case "4": shockParams.putAll(values); break;
            case "5": reply.putAll(crashParams); break;
            case "6": reply.putAll(shockParams); break;
            case "7": reply.putAll(systemState); break;
            default: break;
        }
        send(reply);
    }

    private void gps(String o, String p) {
        if (o.equals("s")) {
            gpsStreaming = "1".equals(p);
            main.removeCallbacks(nmea);
            if (gpsStreaming) main.postDelayed(nmea, 1000);
        } else if (o.equals("w") && "$PMTK103*30".equals(p)) {
            fixAt = SystemClock.uptimeMillis() + COLD_START_MILLIS;
        }
        send(packet("h", "g", "o", o, "p", o.equals("w") ? null : gpsStreaming ? "1" : "0"));
    }

    /** Once a second while streaming: the position moves on and the receiver reports it. */
    private final Runnable nmea = new Runnable() {
        @Override
        public void run() {
            double miles = speedKnots / 3600;
            latitude += miles / 60 * Math.cos(Math.toRadians(course));
            longitude += miles / 60 * Math.sin(Math.toRadians(course)) / Math.cos(Math.toRadians(latitude));
            boolean acquired = SystemClock.uptimeMillis() >= fixAt;
            int tracked = 0;
            for (List<int[]> satellites : Arrays.asList(gpsSatellites, glonassSatellites)) {
                for (int[] satellite : satellites) if (acquired && satellite[3] > 0) tracked++;
            }
            gsv("GP", gpsSatellites, acquired);
            gsv("GL", glonassSatellites, acquired);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
            utc.setTimeInMillis(now());
            String time = String.format(Locale.US, "%tH%<tM%<tS.00", utc);
            String date = String.format(Locale.US, "%td%<tm%<ty", utc);
            String talker = glonassSatellites.isEmpty() ? "GP" : "GN";
            if (tracked >= 4) {
                sentence(String.format(Locale.US, "$%sRMC,%s,A,%s,%s,%s,%s,%.1f,%.1f,%s,,,A", talker, time,
                        degrees(latitude, 2), latitude < 0 ? "S" : "N", degrees(longitude, 3), longitude < 0 ? "W" : "E",
                        speedKnots, course, date));
            } else {
                sentence(String.format(Locale.US, "$%sRMC,%s,V,,,,,,,%s,,,N", talker, time, date));
            }
            main.postDelayed(this, 1000);
        }
    };

    /** GSV sentences, four satellites each; the SNR stays empty for satellites not tracked. */
    private void gsv(String talker, List<int[]> satellites, boolean acquired) {
        int total = Math.max(1, (satellites.size() + 3) / 4);
        for (int i = 0; i < total; i++) {
            StringBuilder text = new StringBuilder(String.format(Locale.US, "$%sGSV,%d,%d,%02d", talker, total, i + 1, satellites.size()));
            for (int[] satellite : satellites.subList(Math.min(i * 4, satellites.size()), Math.min(i * 4 + 4, satellites.size()))) {
                text.append(String.format(Locale.US, ",%02d,%02d,%03d,", satellite[0], satellite[1], satellite[2]));
                if (acquired && satellite[3] > 0) text.append(String.format(Locale.US, "%02d", satellite[3]));
            }
            sentence(text.toString());
        }
    }

    /** Degrees as NMEA writes them: whole degrees (2 or 3 digits) then minutes, e.g. 4425.6080. */
    private static String degrees(double value, int digits) {
        double abs = Math.abs(value);
        int whole = (int) abs;
        return String.format(Locale.US, "%0" + digits + "d%07.4f", whole, (abs - whole) * 60);
    }

    private void sentence(String body) {
        int checksum = 0;
        for (int i = 1; i < body.length(); i++) checksum ^= body.charAt(i);
        send(packet("h", "g", "o", "r", "p", String.format("%s*%02X", body, checksum)));
    }

    /** The dashcam's clock: the date set last, run on. */
    private long now() {
        return clockBase + SystemClock.uptimeMillis() - clockAt;
    }

    private long seconds(String pref) {
        return Long.parseLong(prefs.get("ambaPref." + pref)) * 1000;
    }

    private static int yyyymmdd(Date date) {
        return Integer.parseInt(String.format(Locale.US, "%tY%<tm%<td", date));
    }

    private void send(final Map<String, String> packet) {
        main.post(() -> link.send(packet));
    }

    private static Map<String, String> packet(String... keysAndValues) {
        Map<String, String> packet = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) packet.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return packet;
    }
}
