/*
 * Static helpers for bundled assets and strings. readFileFromAssets returns a UTF-8 asset as
 * lines. readLanguageFileFromAssets flattens an XML resources file into a map from name attribute
 * to text, keeping one device-appropriate font size. join concatenates strings with a delimiter.
 * When reading fails, the asset readers return whatever they collected before the failure,
 * possibly an empty result.
 */
package com.tordazo.lifelinesilentnight;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {

    /**
     * Lines are returned without their terminators. An asset that cannot be opened gives an empty
     * list.
     */
    public static List<String> readFileFromAssets(String filePath, Context context) {
        List<String> lines = new ArrayList<>();
        StringBuilder fileOut = new StringBuilder();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath), "UTF-8"));

            String mLine = reader.readLine();

            while (mLine != null) {
                lines.add(mLine);
                mLine = reader.readLine();
            }

            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return lines;
    }

    /**
     * Returns a raw HashMap whose keys and values are Strings taken from the parsed XML.
     */
    public static HashMap readLanguageFileFromAssets(String filePath, Context context) {
        HashMap languageDictionary = new HashMap();
        String key;

        XmlPullParser parser = Xml.newPullParser();

        try (InputStream input = context.getAssets().open(filePath)) {
            parser.setInput(input, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    try {
                        key = parser.getAttributeValue(null, "name");
                        // Steps exactly one event, so only text directly after a start tag becomes
                        // the value. For example, <string name="a">Hi</string> maps a to Hi.
                        eventType = parser.next();
                        if (eventType == XmlPullParser.TEXT && key != null) {

                            // Every "font" key collapses into one "font_size" entry. A tablet
                            // keeps keys that also contain "tablet", a phone keeps those with
                            // "phone", and the rest are dropped; a later match overwrites an
                            // earlier one.
                            if (key.contains("font")) {
                                if (context.getResources().getBoolean(R.bool.is_tablet) && key.contains("tablet")) {
                                    languageDictionary.put("font_size", parser.getText());

                                } else if (!context.getResources().getBoolean(R.bool.is_tablet) && key.contains("phone")) {
                                    languageDictionary.put("font_size", parser.getText());

                                }
                            } else {
                                // With duplicate names, the last one read wins.
                                languageDictionary.put(key, parser.getText());
                            }
                        } else if (eventType != XmlPullParser.TEXT) {
                            // Not text, such as the next start tag: it is handled next rather
                            // than skipped.
                            continue;
                        }
                    } catch (Exception e) {
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase("resources")) {
                    // The closing resources tag ends parsing, so anything after it is ignored.
                    return languageDictionary;
                }

                eventType = parser.next();

            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
        }
        return languageDictionary;
    }

    public static String getBundleID() {
        return "com.tordazo.lifelinesilentnight.goog";
    }


    /**
     * A null list gives "", and so does an empty one. The delimiter goes only between elements, so
     * ["a","b"] with ", " gives "a, b". A null element is appended as the text "null".
     */
    public static String join(final List<String> stringList,
                              String delim) {
        final StringBuilder sb = new StringBuilder();
        String loopDelim = "";
        if(stringList == null) {
            return "";
        }

        for(final String s : stringList) {

            sb.append(loopDelim);
            sb.append(s);
            loopDelim = delim;
        }
        return sb.toString();
    }

}
