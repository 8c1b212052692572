/*
 * Three enums translate the integer codes of a message protocol into named constants and back.
 * Each constant either gives its own code or takes one more than the constant before it, through a
 * small counter class that every constructor updates. A static block then fills a map from code to
 * constant. forValue reads that map and falls back to the enum's unknown constant for codes it
 * lacks. toString shows name and code together, e.g. "COMM_HEADER_AUTH_ACK(1)".
 */
package ro.fentara.forddashcam.protocol.events;

import java.util.HashMap;
import java.util.Map;

public final class kEVENT {
    /**
     * Codes run from 0 for COMM_HEADER_AUTH_REQ up to 18 for COMM_HEADER_ROUTING_ERROR, each
     * unnumbered constant following the one above it.
     */
    public enum COMM_HEADER {
        COMM_HEADER_AUTH_REQ(0),
        COMM_HEADER_AUTH_ACK,
        COMM_HEADER_TIMESTAMP,
        COMM_HEADER_ULOP_REQ,
        COMM_HEADER_NVFS_RC_CMD,
        COMM_HEADER_NVFS_RC_ACK,
        COMM_HEADER_CAR_STATUS_CMD,
        COMM_HEADER_CAR_STATUS_ACK,
        COMM_HEADER_ADVM_RC_CMD,
        COMM_HEADER_ADVM_RC_ACK,
        COMM_HEADER_CPM_RC_CMD,
        COMM_HEADER_CPM_RC_ACK,
        COMM_HEADER_TILT_RC_CMD,
        COMM_HEADER_TILT_RC_ACK,
        COMM_HEADER_SHOCK_RC_CMD,
        COMM_HEADER_SHOCK_RC_ACK,
        COMM_HEADER_ECG_CMD,
        COMM_HEADER_ECG_ACK,
        COMM_HEADER_ROUTING_ERROR,

        /**
         * With -1 here the counter is left at 0, so any unnumbered constant added after this one
         * would take 0 and replace COMM_HEADER_AUTH_REQ in the lookup map.
         */
        COMM_HEADER_UNKNOWN(-1); // ALWAYS STAY LAST

        private int value;
        private static final Map<Integer, COMM_HEADER> comHeaderTypesByValue = new HashMap<Integer, COMM_HEADER>();

        /**
         * Reads the counter that the previous constant's constructor set, so the order of
         * declaration fixes the codes.
         */
        COMM_HEADER() {
            this(Counter.nextValue);
        }

        COMM_HEADER(int value) {
            this.value = value;
            Counter.nextValue = value + 1;
        }

        public int getValue() {
            return value;
        }

        public static COMM_HEADER forValue(int value) {
            COMM_HEADER header = comHeaderTypesByValue.get(value);
            if (header == null) header = COMM_HEADER_UNKNOWN; // unmapped value
            return header;
        }

        @Override
        public String toString() {
            return this.name() + "(" + value + ")";
        }

        /**
         * The counter sits in a nested class because an enum constructor may not read the enum's
         * own non-constant static fields, and those fields are only set after all constants are
         * built.
         */
        private static class Counter {
            private static int nextValue = 0;
        }

        static {
            // Runs after every constant exists; if two constants shared a code, the map would keep
            // only the later one.
            for (COMM_HEADER type : COMM_HEADER.values()) {
                comHeaderTypesByValue.put(type.value, type);
            }
        }

    }

    public enum ERROR_TYPE {
        ECG_ERROR_OK(0),
        ECG_ERROR_INVALID_OPCODE,
        ECG_ERROR_INVALID_PACKET,
        ECG_ERROR_INVALID_REGISTER_VALUE,
        ECG_ERROR_INVALID_SATE,
        ECG_ERROR_READ_ECG_REG,
        /**
         * Jumps to 256, so ERROR_SIO_CAN_EVT_RX_PIPE_TIMEOUT becomes 257, and codes 6 to 255
         * resolve to ERROR_UNKNOWN.
         */
        ERROR_SIO_CAN_EVT_ENTRY(0x0100),
        ERROR_SIO_CAN_EVT_RX_PIPE_TIMEOUT,
        ERROR_DUMMY(0xFFFF),
        ERROR_UNKNOWN(-1); // ALWAYS STAY LAST

        private int value;
        private static final Map<Integer, ERROR_TYPE> errorTypesByValue = new HashMap<Integer, ERROR_TYPE>();

        ERROR_TYPE() {
            this(Counter.nextValue);
        }

        ERROR_TYPE(int value) {
            this.value = value;
            Counter.nextValue = value + 1;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns ERROR_UNKNOWN for -1 through the map itself, since that code is mapped to it.
         */
        public static ERROR_TYPE forValue(int value) {
            ERROR_TYPE error = errorTypesByValue.get(value);
            if (error == null) error = ERROR_UNKNOWN; // unmapped value
            return error;
        }

        @Override
        public String toString() {
            return this.name() + "(" + value + ")";
        }

        private static class Counter {
            private static int nextValue = 0;
        }

        static {
            for (ERROR_TYPE type : ERROR_TYPE.values()) {
                errorTypesByValue.put(type.value, type);
            }
        }
    }

    public enum PACKET_TYPE {
        GENARAL_ENTRY(0),
        ECG_WRITE_REG_COMMAND,
        ECG_READ_REG_COMMAND,
        ECG_START_DATA_STREAMING_COMMAND,
        ECG_STOP_DATA_STREAMING_COMMAND,
        ECG_ACQUIRE_DATA_COMMAND,
        ECG_DATA_DOWNLOAD_COMMAND,
        ECG_START_RECORDING_COMMAND,
        ECG_FIRMWARE_VERSION_REQ,
        ECG_STATUS_INFO_REQ,
        ECG_FILTER_SELECT_COMMAND,
        ECG_ERASE_MEMORY_COMMAND,
        ECG_POWER_MODE_0,
        ECG_POWER_MODE_1,
        ECG_RESTART_COMMAND,
        ECG_OTA_PREPARE,
        ECG_OTA_TRANSFER,
        ECG_OTA_EXECUTE,
        /**
         * After ECG_OTA_EXECUTE at 17, the count restarts here at 256, which gives
         * D2D_POWER_RESET_REQUEST 257.
         */
        IOS_TO_D2D_ENTRY(0x0100),
        D2D_POWER_RESET_REQUEST,
        /**
         * Set explicitly, so 255 sits out of order without clashing with the codes around it.
         */
        ERR_STATUS(0x00FF),
        PACKET_TYPE_DUMMY(0xFFFF),
        PACKET_UNKNOWN(-1); // ALWAYS STAY LAST

        private int value;
        private static final Map<Integer, PACKET_TYPE> packetTypesByValue = new HashMap<Integer, PACKET_TYPE>();

        PACKET_TYPE() {
            this(Counter.nextValue);
        }

        PACKET_TYPE(int value) {
            this.value = value;
            Counter.nextValue = value + 1;
        }

        public int getValue() {
            return value;
        }

        /**
         * For example, forValue(17) gives ECG_OTA_EXECUTE, while 18 is unmapped and gives
         * PACKET_UNKNOWN.
         */
        public static PACKET_TYPE forValue(int value) {
            PACKET_TYPE type = packetTypesByValue.get(value);
            if (type == null) type = PACKET_UNKNOWN; // unmapped value
            return type;
        }

        @Override
        public String toString() {
            return this.name() + "(" + value + ")";
        }

        private static class Counter {
            private static int nextValue = 0;
        }

        static {
            for (PACKET_TYPE type : PACKET_TYPE.values()) {
                packetTypesByValue.put(type.value, type);
            }
        }
    }
}
