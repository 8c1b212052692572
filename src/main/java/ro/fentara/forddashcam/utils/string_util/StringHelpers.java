package ro.fentara.forddashcam.utils.string_util;

public class StringHelpers {

    /**
     * Wraps text into lines of at most width characters, joined with "\n". Lines break at spaces;
     * a word longer than width is cut. Line breaks already in the text are kept. Null gives null.
     * For example split("Dashcam is busy, please try again later", 15) gives
     * "Dashcam is\nbusy, please\ntry again later".
     */
    public static String split(String text, int width) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        String[] paragraphs = text.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            if (p > 0) {
                result.append('\n');
            }
            StringBuilder line = new StringBuilder();
            for (String word : paragraphs[p].split(" ")) {
                if (word.isEmpty()) {
                    continue;
                }
                while (word.length() > width) {
                    if (line.length() > 0) {
                        result.append(line).append('\n');
                        line.setLength(0);
                    }
                    result.append(word, 0, width).append('\n');
                    word = word.substring(width);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    result.append(line).append('\n');
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            result.append(line);
        }
        return result.toString();
    }
}
