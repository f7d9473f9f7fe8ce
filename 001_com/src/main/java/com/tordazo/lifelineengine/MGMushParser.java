package com.tordazo.lifelineengine;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps a dialog line to its speaker, and a speaker to a "#RRGGBB" colour string for the phone,
 * watch and notification views.
 */
public class MGMushParser {
    /**
     * an array of all of the character names used in the MGMush file (stored as <CharName>/</CharName>
     */
    static String CharacterNames[] = new String[] {"shep", "don", "bos", "aries", "doc", "mari", "green"};
    /**
     *
     * @param dialogLine dialog line to look up character name
     * @return characters name
     */
    public static String returnCharacterName(String dialogLine){
        String characterName = null;
        for(String tempCharacterName:CharacterNames){
            // The closing tag must match the opening one and enclose at least one character. The
            // first name in array order that matches wins, so a line tagged for two characters
            // gets the earlier one.
            Pattern pattern = Pattern.compile("(<"+ tempCharacterName + ">)(.+?)(<\\/"+ tempCharacterName + ">)");
            Matcher m = pattern.matcher(dialogLine);
            if (m.find( )) {
                return tempCharacterName;
            }
        }
        // A line such as "[joined]" or just "[]" counts as a system message; an empty line does not.
        if (dialogLine.startsWith("[") &&
            dialogLine.endsWith("]")){//If the message begins with a [ and ends with a ] it is a system message
            characterName = "SystemMessage";
        }
        if(characterName == null)
            characterName = "Taylor"; /*If its not one of the other characters it is Taylor.*/
        return characterName;
    }

    /**
     *
     *
     * @param CharacterName name of the character to look up the color for
     * @return return the string used to look up the character color
     */
    public static String getStringForCharacter(String CharacterName){
        // A null name throws here. "SystemMessage", "Taylor" and any unknown name all fall to the
        // default colour.
        switch (CharacterName) {
            case "shep":
                CharacterName = "#099e8b";
                break;
            case "don":
                CharacterName = "#faa214";
                break;
            case "bos":
                CharacterName = "#dd360c";
                break;
            case "aries":
                CharacterName = "#ff57ab";
                break;
            case "doc":
                CharacterName = "#8e55ff";
                break;
            case "green":
                CharacterName = "#75fb15";
                break;
            case "mari":
                CharacterName = "#ffffff";
                break;
            default:
                CharacterName = "#AEDFF3";
                break;
        }
        return CharacterName;
    }

    /**
     *
     * @param CharacterName name of the character to look up the color for
     * @return returns the string used to look up the color for the character for the wear
     */
    public static String getStringForCharacterWatch(String CharacterName){
        String color;

        // This gives the same colours as getStringForCharacter, so the watch matches the phone.
        switch (CharacterName) {
            case "shep":
                color = "#099e8b";
                break;
            case "don":
                color = "#faa214";
                break;
            case "bos":
                color = "#dd360c";
                break;
            case "aries":
                color = "#ff57ab";
                break;
            case "doc":
                color = "#8e55ff";
                break;
            case "green":
                color = "#75fb15";
                break;
            case "mari":
                color = "#ffffff";
                break;
            default:
                color = "#AEDFF3";
                break;
        }
        return color;
    }

    /**
     *
     * @param CharacterName name of the character to look up the color for
     * @return returns the string used to look up the colors for the character for the notification
     */
    public static String getStringForCharacterNotification(String CharacterName){
        String color;

        // Unlike the other two lookups, system messages get their own colour, and the default for
        // Taylor differs.
        switch (CharacterName) {
            case "shep":
                color = "#099e8b";
                break;
            case "don":
                color = "#faa214";
                break;
            case "bos":
                color = "#dd360c";
                break;
            case "aries":
                color = "#ff57ab";
                break;
            case "doc":
                color = "#8e55ff";
                break;
            case "green":
                color = "#75fb15";
                break;
            case "mari":
                color = "#ffffff";
                break;
            case "SystemMessage":
                color = "#67AD64";
                break;
            default:
                color = "#4face1";
                break;
        }
        return color;
    }

    /**
     *
     * @param CharacterName character name to look up the color
     * @return the int value of the coloour
     */
    public static int getColorForCharacter(String CharacterName){
        // Every string from the lookups is "#RRGGBB", so parseColor never meets a format it
        // rejects.
        return Color.parseColor(getStringForCharacter(CharacterName));
    }

    /**
     *
     * @param CharacterName character name to look up the color
     * @return the int value of the coloour
     */
    public static int getColorForCharacterWatch(String CharacterName){
        return Color.parseColor(getStringForCharacterWatch(CharacterName));
    }

    /**
     *
     * @param CharacterName character name to look up the color
     * @return the int value of the coloour
     */
    public static int getColorForCharacterNotification(String CharacterName){
        return Color.parseColor(getStringForCharacterNotification(CharacterName));
    }

    /**
     * @param Line Line to look up color colours
     * @return character color
     */
    public static int getCharacterColorFromLine(String Line){
        // This is the full chain: speaker from tags or brackets, then the phone colour.
        return getColorForCharacter(returnCharacterName(Line));
    }

    /**
     * @param Line Line to look up color colours
     * @return character color
     */
    public static int getCharacterColorFromLineWatch(String Line){
        return getColorForCharacterWatch(returnCharacterName(Line));
    }

    /**
     * @param Line Line to look up color colours
     * @return character color
     */
    public static int getCharacterColorFromLineNotification(String Line){
        // Here a bracketed line gets the SystemMessage colour rather than the default.
        return getColorForCharacterNotification(returnCharacterName(Line));
    }

}
