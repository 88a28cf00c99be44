package com.telmeno.helpers;

import android.location.Location;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects one Location per "coordinates" tuple found inside a Placemark. Each
 * tuple is separated by spaces or line breaks, and a Placemark's hAccuracy value, when positive,
 * is applied to its locations.
 */
public class KmlParser extends DefaultHandler
{
    /**
     * The locations read from the KML file.
     */
    Vector<Location> locations = new Vector<>();
    
    /**
     * Internal variable used to know if we are currently reading
     * something in a "coordinates" element.
     */
    private boolean inCoordinates = false;
    
    /**
     * Internal variable used to know if we are currently reading
     * something in a "Placemark" element.
     */
    private boolean inPlacemark = false;

    /**
     * Current stored characters values, read between start and end tags.
     */
    private String textBuffer;

    /**
     * Internal variable used to know if we are currently reading
     * the current location accuracy
     */
    private boolean inAccuracy = false;

    /**
     * accuracy to apply to the locations from the current placemark.
     */
    private float accuracy = 0;

    /**
     * Default constructor.
     */
    public KmlParser()
    {
        textBuffer = "";
    }

    /**
     * Parses the content of a "coordinates" XML element.
     *
     * @param coordinates A string containing a coordinate written as
     * "longitude,latitude,altitude" (with no spaces).
     */
    private void parseCoordinates(String coordinates)
    {
        // Return immediately if not currently reading a "coordinates" element
        if(!this.inCoordinates) return;
        // Five commas mean each number was written with a comma as decimal separator, as in
        // "2,35,48,85,0,0". The commas at odd positions (1st, 3rd, 5th) are decimal points and the
        // even ones separate the fields.
        final String historicFormatPrefix = ".*(,).*(,).*(,).*(,).*(,).*";
        // Coordinates written with commas as decimal separators are converted
        // to the decimal format with points
        if (coordinates.matches(historicFormatPrefix))
        {
            int firstCommaIdx = coordinates.indexOf(',');
            int secondCommaIdx = coordinates.indexOf(',', firstCommaIdx + 1);
            int thirdCommaIdx = coordinates.indexOf(',', secondCommaIdx + 1);
            int fourthCommaIdx = coordinates.indexOf(',', thirdCommaIdx + 1);
            int fifthCommaIdx = coordinates.indexOf(',', fourthCommaIdx + 1);

            coordinates = coordinates.substring(0, firstCommaIdx) +
                    "." + coordinates.substring(firstCommaIdx + 1, thirdCommaIdx) +
                    "." + coordinates.substring(thirdCommaIdx + 1, fifthCommaIdx) +
                    "." + coordinates.substring(fifthCommaIdx + 1);
        }

        // Checks if `coordinates` matches the decimal format
        if (coordinates.matches(".*(.).*(,).*(.).*(,).*(.).*"))
        {
            try
            {
                // Altitude is optional. With no third comma it runs to the end of the string, so
                // "2.35,48.85,0" and "2.35,48.85,0,x" both parse.
                int firstCommaIdx = coordinates.indexOf(',');
                double lon = Double.parseDouble(coordinates.substring(0, firstCommaIdx));
                int secondCommaIdx = coordinates.indexOf(',', firstCommaIdx + 1);
                double lat = Double.parseDouble(coordinates.substring(1 + firstCommaIdx, secondCommaIdx));
                int thirdCommaIdx = coordinates.indexOf(',', secondCommaIdx + 1);
                if (thirdCommaIdx < 0) thirdCommaIdx = coordinates.length();
                double alt = Double.parseDouble(coordinates.substring(secondCommaIdx + 1, thirdCommaIdx));

                Location newLocation = new Location("KML");
                newLocation.setLongitude(lon);
                newLocation.setLatitude(lat);
                newLocation.setAltitude(alt);
                // Accuracy 0 means none was read for this Placemark, so the Location is left
                // without accuracy.
                if (accuracy > 0) {
                    newLocation.setAccuracy(accuracy);
                }
                locations.add(newLocation);
            }
            catch (NumberFormatException e)
            {
                // A malformed tuple is logged and skipped and never aborts the whole parse.
                Log.alwaysError(
                        KmlParser.class.getName(),
                        "coordinates cannot be converted to Double: "
                            + coordinates + "; error: " + e.getMessage());
            }
        }
        else
        {
            Log.alwaysError(
                    KmlParser.class.getName(),
                    "Unexpected coordinates format: " + coordinates);
        }
    }

    /**
     * Parses a KML file.
     * @param kmlFilename The path to the KML file to parse.
     * @return true if the file has been parsed successfully, false if an error
     * occurred.
     */
    public boolean parseFile(String kmlFilename)
    {
        // The null check returns false before any parser is created.
        if (kmlFilename == null)
        {
            Log.alwaysError(KmlParser.class.getName(), "Error : null file name");
            return false;
        }

        // True only when parse() returns without exception. Locations appended before a failure
        // stay in the list.
        boolean isParsingSuccessful = false;
        try
        {
            // Use the default (non-validating) parser
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handler matches elements by localName, which only a namespace-aware parser
            // fills in.
            factory.setNamespaceAware(true);
            SAXParser saxParser = factory.newSAXParser();
            // This handler is the callback, so locations accumulate across calls on the same
            // instance and are never cleared.
            saxParser.parse(new File(kmlFilename), this);
            isParsingSuccessful = true;
        }
        catch (SAXException se)
        {
            Log.alwaysError(
                    KmlParser.class.getName(),
                    "Unable to get a parser instance for KML file or XML structure problem! "
                            + se.getMessage());
        }
        catch (ParserConfigurationException pce)
        {
            Log.alwaysError(
                    KmlParser.class.getName(),
                    "Unable to get a parser instance for KML file, indeed! "
                            + pce.getMessage());
        }
        catch (FactoryConfigurationError e)
        {
            Log.alwaysError(
                    KmlParser.class.getName(),
                    "Unable to get an XML parser: "
                            + e.getMessage());
        }
        catch (IOException e)
        {
            Log.alwaysError(
                    KmlParser.class.getName(),
                    "Error while reading KML file: "
                            + e.getMessage());
        }

        return isParsingSuccessful;
    }

    /**
     * Prevents the parser from loading external entities.
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
    {
        // Every external entity resolves to empty content, so DTDs and entities referenced by the
        // file are never fetched or read.
        return new InputSource(new StringReader(""));
    }

    // SAX2-specific methods
    @Override
    public void startElement( String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Matching is by localName and ignores case.
        if (localName.equalsIgnoreCase("coordinates")) {
            this.inCoordinates = true;
        } else if (localName.equalsIgnoreCase("Placemark")) {
            this.inPlacemark = true;
        } else if (localName.equalsIgnoreCase("hAccuracy")) {
            this.inAccuracy = true;
            // Reset so a failed parse of this hAccuracy value does not keep the previous one.
            this.accuracy = 0;
        }
    }
    
    /**
     * SAX may split one text node across several calls. textBuffer carries a partial tuple from
     * one call to the next until a separator or the closing tag.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // Only read coordinates that belong to a Placemark
        if (this.inPlacemark && this.inCoordinates) {
            // Exclusive end index of this chunk within ch.
            final int MAX_INDEX = start + length;

            // Read the characters until a separator or the end of the given characters.
            // Possibly add characters which are between two (or more since this method may
            // be invoked several times) start and end tags.
            for (int i = start; i < MAX_INDEX; ++i) {
                // Only CR, LF and space separate tuples. Tabs stay inside the token.
                if (ch[i] == '\r' || ch[i] == '\n' || ch[i] == ' ') {
                    // Found a separator (line-break or space)
                    if ((i > start) || (textBuffer.length() > 0)) {
                        // There are some characters to process
                        if (i > start) {
                            // Some new characters to add (or all the characters)
                            textBuffer = textBuffer.concat(new String(ch, start, i - start + 1));
                        }
                        // Process the current line
                        textBuffer = textBuffer.trim();
                        // The copy above includes the separator itself (i - start + 1), which
                        // trim() removes before parsing.
                        if (textBuffer.length() > 0) {
                            parseCoordinates(textBuffer);
                        }
                        // Prepare a new line
                        textBuffer = "";
                    }
                    // Continue with the remaining characters
                    start = i + 1;
                }
            }
            // If not all read, then store the remaining characters in the buffer (which has been
            // cleared when meeting the separator).
            if (start < MAX_INDEX) {
                textBuffer = textBuffer.concat(new String(ch, start, MAX_INDEX - start));
            }
        }
        //Read accuracy
        else if (this.inPlacemark && this.inAccuracy)
        {
            // The whole chunk is parsed as one float. If SAX splits the value, the last fragment
            // that parses wins.
            String str = new String(ch, start, length);
            try {
                this.accuracy = Float.parseFloat(str);
            } catch (NumberFormatException e) {
                Log.alwaysWarn(KmlParser.class.getName(), "Cannot read the accuracy for the current placemark");
            }
        }
    }
    
    /**
     * Closing tags flush the last buffered tuple and clear the state flags.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // If ended reading a "coordinates" element, parse the current contents of the buffer
        if(localName.equalsIgnoreCase("coordinates")) {

            textBuffer = textBuffer.trim();
            if (textBuffer.length() > 0) {
                parseCoordinates(textBuffer);
            }
            // The last tuple is done; the next coordinates element starts empty.
            textBuffer = "";

            // Cleared after the last tuple is parsed (parseCoordinates reads it), so a later
            // characters() call outside the element is ignored.
            this.inCoordinates = false;
        }
        if(localName.equalsIgnoreCase("Placemark")) {
            this.inPlacemark = false;
            // Accuracy is scoped to one Placemark.
            this.accuracy = 0;
        }
        if(localName.equalsIgnoreCase("hAccuracy")) {
            this.inAccuracy = false;
        }
    }

    /**
     * Returns the location stored at the given position.
     * @param index Index of the wanted location
     * @return The location at the given position, or null if the index is out
     * of limits.
     */
    public Location getLocation(int index)
    {
        // Check the index
        if( index < 0
            || this.locations == null
            || index >= this.locations.size())
        {
            // Out-of-range indexes return null instead of throwing.
            return null;
        }

        return this.locations.get(index);
    }

    /**
     * Returns the number of locations stored in the internal buffer.
     * @return The number of locations read from the currently read KML file
     * (=0 if there is no such file).
     */
    public int getLocationCount()
    {
        if (this.locations == null)
            return 0;

        return this.locations.size();
    }

}
