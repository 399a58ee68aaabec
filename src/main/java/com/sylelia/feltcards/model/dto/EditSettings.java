/*
 * Holds a card text's editing settings (font name, text, font size, alignment) as a JSON object
 * and converts them to and from the TypeSettings the writing view uses. Stored settings can be
 * JSON or an HTML paragraph. parseFromHtml fills the same keys from the HTML form, and to() reads
 * them back, falling back to a default font.
 */
package com.sylelia.feltcards.model.dto;

import com.sylelia.feltcards.json.JSONObject;
import com.sylelia.feltcards.util.TextUtils;
import com.sylelia.feltcards.util.Utils;
import com.sylelia.writeview.models.TypeSettings;

import org.json.JSONException;

public class EditSettings extends JSONObject {

	public EditSettings(){
		super();
	}

	public EditSettings(String jsonString) throws JSONException {
		super(jsonString);
	}

	/**
	 * A null TypeSettings gives an empty object. A failure partway keeps the keys written so far.
	 * A missing text is written as an empty string, but an empty font name is left out.
	 */
	public static EditSettings from(TypeSettings typeSettings){
		EditSettings settings = new EditSettings();
		if(typeSettings != null){
			try {

                if(Utils.isNotEmpty(typeSettings.getFontName())) {
                    settings.put("font_name", typeSettings.getFontName());
                }

                if(Utils.isNotEmpty(typeSettings.getText())) {
                    settings.put("text", typeSettings.getText());
                } else {
                    settings.put("text", "");
                }

                settings.put("font_size", typeSettings.getFontSize());
                settings.put("text_alignment", typeSettings.getTextAlignment());
			} catch (Exception e){

			}
		}
		return settings;
	}

	/**
	 * Any exception from these reads skips the remaining ones, leaving the TypeSettings defaults.
	 * The font name is normalised afterwards, so an empty name and idealist_sans.ttf both become
	 * idealist_sans.
	 */
	public static TypeSettings to(EditSettings settings){
		TypeSettings typeSettings = new TypeSettings();
		if(settings != null){
			try {
				typeSettings.setFontName(settings.optString("font_name"));
				typeSettings.setText(settings.getString("text"));
				typeSettings.setFontSize(settings.getInt("font_size"));
				typeSettings.setTextAlignment(settings.getInt("text_alignment"));
			} catch (Exception e){

			}
		}

		if(Utils.isEmpty(typeSettings.getFontName())) {
			typeSettings.setFontName("idealist_sans");
		} else if("idealist_sans.ttf".equals(typeSettings.getFontName())) {
			typeSettings.setFontName("idealist_sans");
		}

		return typeSettings;

	}

    /**
     * Some entries have their data structures saved as a text line in the form of HTML. This method transforms
     * this HTML line into this class format.
     */
    public void parseFromHtml(String htmlLine){
        // Any exception stops parsing and keeps the keys already put. Example: <p
        // align="center"><font face="serif" size="24">Hello<br>there</font></p> gives
        // text_alignment 1, font_size 24, text Hello\nthere and font_name serif.
        try {
            //Some settings may arrive HTML-encoded
            if(htmlLine.startsWith("&lt;p")){
                //Then removes the encoding tags and parses it to html
                htmlLine = TextUtils.htmlDecode(htmlLine);
            }

            //Looks for the aligning text
            if((htmlLine.contains("\"left\""))){
                // Alignment falls back to 2 when neither quoted left nor quoted center appears
                // anywhere in the line.
                put("text_alignment", 0);
            } else if((htmlLine.contains("\"center\""))){
                put("text_alignment", 1);
            } else {
                put("text_alignment", 2);
            }

            //Looks for text size
            int actualSize="size=\"".length();
            // The size value runs from just after the first size=" to the next quote.
            // endingPosition lands on that closing quote, and the text search below starts there.
            int newStartingPosition = actualSize + htmlLine.indexOf("size=\"");
            int endingPosition = newStartingPosition + htmlLine.substring(newStartingPosition,htmlLine.indexOf("\"",newStartingPosition)).length();
            Integer fontSize = Integer.parseInt(htmlLine.substring(newStartingPosition,endingPosition).replace("\"",""));

            if(fontSize != null){
                put("font_size", fontSize);
            }


            //Looks for actual text
            newStartingPosition = htmlLine.indexOf(">",endingPosition)+1;
            // The text starts after the first > following the size value and ends before the last
            // </font>. Any inner tags other than <br> stay in the text.
            endingPosition = newStartingPosition + htmlLine.substring(newStartingPosition,htmlLine.lastIndexOf("</font>")).length();
            String text = htmlLine.substring(newStartingPosition,endingPosition);

            if(Utils.isNotEmpty(text)) {
                put("text", text.replaceAll("<br>", "\n"));
            }

            //Looks for text font

            actualSize="<font face=\"".length();
            // The face is read from the first <font face=" up to its closing quote, regardless of
            // where size was found.
            newStartingPosition = actualSize + htmlLine.indexOf("<font face=\"");
            endingPosition = newStartingPosition + htmlLine.substring(newStartingPosition,htmlLine.indexOf("\"",newStartingPosition)).length();
            String fontName = htmlLine.substring(newStartingPosition, endingPosition);

            if(Utils.isNotEmpty(fontName)) {
                put("font_name", fontName);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
