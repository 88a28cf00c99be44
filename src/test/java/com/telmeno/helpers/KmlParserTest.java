/*
 * Writes one-placemark KML documents to temporary files and checks how KmlParser turns their
 * coordinates text into locations. Each tuple gives longitude, latitude and altitude, and the
 * placemark's hAccuracy becomes the accuracy.
 */
package com.telmeno.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The KML reading that the emulator's location replay rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the coordinates text in a minimal KML document with hAccuracy 4. It asserts that
     * parseFile reports success before returning the parser.
     */
    KmlParser parse(String coordinates) throws Exception {
        File kml = folder.newFile();
        Files.write(kml.toPath(), ("<kml><Document><Placemark><hAccuracy>4</hAccuracy><Point><coordinates>" + coordinates
                + "</coordinates></Point></Placemark></Document></kml>").getBytes(StandardCharsets.UTF_8));
        KmlParser parser = new KmlParser();
        assertTrue(parser.parseFile(kml.getPath()));
        return parser;
    }

    @Test
    public void commaDecimalCoordinatesKeepEveryDigit() throws Exception {
        // Commas serve as both field and decimal separators here. The six parts pair up as 2,3522
        // / 48,8566 / 12,5, giving longitude 2.3522, latitude 48.8566 and altitude 12.5.
        KmlParser parser = parse("2,3522,48,8566,12,5");
        assertEquals(1, parser.getLocationCount());
        assertEquals(2.3522, parser.getLocation(0).getLongitude(), 1e-9);
        assertEquals(48.8566, parser.getLocation(0).getLatitude(), 1e-9);
        assertEquals(12.5, parser.getLocation(0).getAltitude(), 1e-9);
        assertEquals(4, parser.getLocation(0).getAccuracy(), 0);
    }

    @Test
    public void tuplesAreSplitOnSpacesAndLineBreaksDownToOneCharacter() throws Exception {
        // Tuples are separated by a space and by a newline, and the text ends with a space. The
        // result is still three locations, so the trailing separator adds none.
        KmlParser parser = parse("2.1,48.1,0 2.2,48.2,0\n2.3,48.3,5 ");
        assertEquals(3, parser.getLocationCount());
        assertEquals(2.2, parser.getLocation(1).getLongitude(), 1e-9);
        assertEquals(5, parser.getLocation(2).getAltitude(), 1e-9);
    }
}
