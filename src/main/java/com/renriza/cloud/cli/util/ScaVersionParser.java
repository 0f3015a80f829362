package com.renriza.cloud.cli.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScaVersionParser {
    /**
     * At least one dot is needed, so a bare 17 does not match, while 1.1.0.0123 and 17.0 both do.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");

    /**
     * The first dotted number in the output of "sourceanalyzer -version", or null when there is
     * none.
     */
    public String parse(Reader in) throws IOException {
        // Lines are scanned in order and the first line with a match wins; the reader is not
        // closed here.
        BufferedReader reader = new BufferedReader(in);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            Matcher matcher = VERSION.matcher(line);
            if (matcher.find()) {
                return matcher.group();
            }
        }
        return null;
    }
}
