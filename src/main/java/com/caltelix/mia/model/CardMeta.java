/*
 * Carries a card's branding as read by Gson: tenant name, two colours, a logo string and the owner
 * username, each defaulting to an empty string. It also loads a logo into an image view through a
 * static cache that every instance shares, keyed by the logo string after getLogo has trimmed it.
 * Loading a logo not yet in the cache waits on the calling thread until the BitmapTask finishes.
 */
package com.caltelix.mia.model;

import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.gson.annotations.SerializedName;
import com.caltelix.mia.utils.BitmapTask;

import java.util.HashMap;
import java.util.Map;

public class CardMeta {

    /**
     * Shared by all CardMeta objects. The shown code only adds entries and never removes them.
     */
    private static Map<String, Bitmap> logos = new HashMap<>();

    @SerializedName("tenantName")
    private String name = "";

    @SerializedName("primaryColour")
    private String primaryColor = "";

    @SerializedName("secondaryColour")
    private String secondaryColor = "";

    @SerializedName("logoImage")
    private String logo = "";

    @SerializedName("ownerUsername")
    private String username = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public void setSecondaryColor(String secondaryColor) {
        this.secondaryColor = secondaryColor;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getLogo() {
        // A null logo, for example one absent from the JSON, is replaced by an empty string so the
        // checks below cannot throw.
        if (this.logo == null) {
            logo = "";
        }
        // Everything up to and including the first comma is cut off and the field itself is
        // overwritten, e.g. "data:image/png;base64,AAAA" becomes "AAAA".
        if (!logo.isEmpty() && logo.contains(",")) {
            // remove dataInfo
            logo = logo.substring((logo.indexOf(',') + 1));
        }
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public static void loadLogo(AppCompatImageView imageView, CardMeta cardMeta) {

        if (cardMeta == null) {
            return;
        }

        String logoImage = cardMeta.getLogo();

        // A key that was stored with a null bitmap also reads as null here, so it is fetched again
        // on the next call.
        if (logos.get(logoImage) == null) {
            BitmapTask task = new BitmapTask(logoImage);
            Bitmap bitmap = null;
            try {
                // execute().get() blocks until the task returns. If it throws, the trace is
                // printed, nothing is cached and the image view keeps its current image.
                bitmap = task.execute().get();
                logos.put(logoImage, bitmap);
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imageView.setImageBitmap(logos.get(logoImage));
        }
    }

    @Override
    public boolean equals(Object objectToCompare) {
        if (objectToCompare instanceof CardMeta) {
            CardMeta cardMeta = (CardMeta) objectToCompare;
            // Compares all five fields; the logo is compared through getLogo, so both sides are
            // trimmed first.
            return cardMeta.getSecondaryColor().equals(this.secondaryColor) && cardMeta.getPrimaryColor().equals(this.primaryColor)
                    && cardMeta.getLogo().equals(this.getLogo()) && cardMeta.getName().equals(this.name) && cardMeta.getUsername().equals(this.username);
        }
        return false;
    }
}
