/*
 * Wraps one ChatImage as an Item, exposed through the field and getImage.
 */
package com.alvolor.helpchatter;

public final class ImageItem implements Item {
    public final ChatImage image;

    public ImageItem(ChatImage image) {
        this.image = image;
    }

    public final ChatImage getImage() {
        return image;
    }
}
