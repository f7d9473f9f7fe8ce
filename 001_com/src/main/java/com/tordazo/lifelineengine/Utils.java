/*
 * Holds static helpers shared by the engine. Text assets are read line by line, and the font size
 * is kept in the app's private SharedPreferences. A strings-style XML language asset becomes a
 * key-to-text map, with one "font_size" entry chosen for the device type. A string list can also
 * be joined with a delimiter.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.SharedPreferences;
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
     * Returns the asset's lines decoded as UTF-8, without line terminators. If any exception
     * occurs, the lines read before it are returned, so a missing asset gives an empty list.
     */
    public static List<String> readFileFromAssets(String file, Context context) {
        List<String> lines = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();
        String mLine;
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(file), "UTF-8"));
            // do reading, usually loop until end of file reading
            mLine = reader.readLine();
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

    public static void saveFontSize(int fontSize, Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "com.tordazo.lifelineengine", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit().putInt("font_size", fontSize).apply();
    }

    public static int loadFontSize(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                "com.tordazo.lifelineengine", Context.MODE_PRIVATE);
        // The default argument is evaluated even when a stored value exists, so
        // lookUpWord("font_size") must always be parseable by Integer.parseInt, or a
        // NumberFormatException is thrown.
        return prefs.getInt("font_size",Integer.parseInt(StoryData.getInstance(context).lookUpWord("font_size")));
    }

    public static HashMap readLanguageFileFromAssets(String file, Context context) {
        HashMap languageDictionary = new HashMap();
        XmlPullParser parser = Xml.newPullParser();

        try (InputStream input = context.getAssets().open(file)) {
            parser.setInput(input, "UTF-8");
            int eventType = parser.getEventType();
            String currentStringKey = null;
            while (eventType != XmlPullParser.END_DOCUMENT){
                String name = null;
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        try {
                            // The element's "name" attribute becomes the key, and next() moves on
                            // to see whether text follows the tag.
                            currentStringKey = parser.getAttributeValue(null, "name");
                            eventType = parser.next();
                            if (eventType == XmlPullParser.TEXT) {
                                if (currentStringKey != null) {
                                    // Every key containing "font" folds into the single
                                    // "font_size" entry, chosen by R.bool.is_tablet. Example: on a
                                    // phone, <string name="font_size_phone">16</string> stores
                                    // font_size=16, and a key such as "font_size_tablet" is
                                    // skipped. Later entries with the same key overwrite earlier
                                    // ones in the HashMap.
                                    if(currentStringKey.contains("font")){
                                        if (context.getResources().getBoolean(R.bool.is_tablet) && currentStringKey.contains("tablet")){
                                            languageDictionary.put("font_size", parser.getText());
                                        } else if (!context.getResources().getBoolean(R.bool.is_tablet) && currentStringKey.contains("phone")){
                                            languageDictionary.put("font_size", parser.getText());
                                        }

                                    } else {
                                        languageDictionary.put(currentStringKey, parser.getText());
                                    }
                                }
                                // Clearing the key keeps a later tag that has no name attribute
                                // from reusing it.
                                currentStringKey = null;
                            } else {
                                // Not text, such as the next start tag: it is handled next
                                // rather than skipped.
                                continue;
                            }
                        } catch (Exception e){}
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // The closing "resources" tag ends parsing early; otherwise the map built
                        // so far is returned at the end of the document or after a parse error.
                        if (name.equalsIgnoreCase("resources")){
                            return languageDictionary;
                        }
                        break;
                }
                // Every case except the non-text branch above ends here, moving on to the next
                // event.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e){
            e.printStackTrace();
        } catch (IOException e){}
        return languageDictionary;
    }

    /**
     * A null list and an empty list both give "". The delimiter goes only between elements, so
     * ["a","b","c"] with ", " gives "a, b, c", and a null element is appended as "null".
     */
    public static String join(List<String> elements, String delimiter) {
        StringBuilder b = new StringBuilder();
        String separator = "";
        if (elements == null) {
            return "";
        } else {
            for (String element : elements) {
                b.append(separator).append(element);

                separator = delimiter;
            }
            return b.toString();
        }
    }
}
