/*
 * Holds one stamp's settings as package-private final fields that RubberStamp.addStamp reads. The
 * nested builder collects them through chained setters, and build() copies them into a new config,
 * so later builder calls never change a config that is already built.
 */
package com.zalvadex;

import android.graphics.Bitmap;
import android.graphics.Shader;

/**
 * A text stamp: the base image, the text and how it is drawn. Built with RubberStampConfigBuilder.
 */
public class RubberStampConfig {
    final Bitmap base;
    final int alpha;
    final int rotation;
    final RubberStampPosition position;
    final String text;
    final int textColor;
    final Shader textShader;
    final String textFont;
    final int textSize;

    /**
     * Private, so build() is the only way to make a config; each field is read from the builder
     * once, here.
     */
    private RubberStampConfig(RubberStampConfigBuilder builder) {
        base = builder.base;
        alpha = builder.alpha;
        rotation = builder.rotation;
        position = builder.position;
        text = builder.text;
        textColor = builder.textColor;
        textShader = builder.textShader;
        textFont = builder.textFont;
        textSize = builder.textSize;
    }

    public static class RubberStampConfigBuilder {
        /**
         * Has no default and must be set before addStamp, which copies this bitmap and fails on
         * null.
         */
        private Bitmap base;
        /**
         * 255 is fully opaque; addStamp applies alpha after the colour, so this value replaces the
         * colour's own alpha.
         */
        private int alpha = 255;
        private int rotation;
        private RubberStampPosition position = RubberStampPosition.CENTER;
        private String text = "";
        /**
         * If this is left at 0 with alpha 255, addStamp draws opaque black, because 0x00000000
         * becomes 0xFF000000.
         */
        private int textColor;
        private Shader textShader;
        /**
         * Null skips the typeface; any other value is an asset path passed to
         * Typeface.createFromAsset.
         */
        private String textFont;
        private int textSize = 40;

        public RubberStampConfigBuilder base(Bitmap base) {
            this.base = base;
            return this;
        }

        public RubberStampConfigBuilder alpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public RubberStampConfigBuilder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public RubberStampConfigBuilder rubberStampPosition(RubberStampPosition position) {
            this.position = position;
            return this;
        }

        public RubberStampConfigBuilder rubberStamp(String text) {
            this.text = text;
            return this;
        }

        public RubberStampConfigBuilder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public RubberStampConfigBuilder textShader(Shader textShader) {
            this.textShader = textShader;
            return this;
        }

        public RubberStampConfigBuilder textFont(String textFont) {
            this.textFont = textFont;
            return this;
        }

        public RubberStampConfigBuilder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public RubberStampConfig build() {
            return new RubberStampConfig(this);
        }
    }
}
