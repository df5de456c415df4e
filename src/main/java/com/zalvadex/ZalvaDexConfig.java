package com.zalvadex;

import android.graphics.Bitmap;
import android.graphics.Shader;

/**
 * A text stamp: the base image, the text and how it is drawn. Built with ZalvaDexConfigBuilder.
 */
public class ZalvaDexConfig {
    final Bitmap base;
    final int alpha;
    final int rotation;
    final ZalvaDexPosition position;
    final String text;
    final int textColor;
    final Shader textShader;
    final String textFont;
    final int textSize;

    private ZalvaDexConfig(ZalvaDexConfigBuilder builder) {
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

    public static class ZalvaDexConfigBuilder {
        private Bitmap base;
        private int alpha = 255;
        private int rotation;
        private ZalvaDexPosition position = ZalvaDexPosition.CENTER;
        private String text = "";
        private int textColor;
        private Shader textShader;
        private String textFont;
        private int textSize = 40;

        public ZalvaDexConfigBuilder base(Bitmap base) {
            this.base = base;
            return this;
        }

        public ZalvaDexConfigBuilder alpha(int alpha) {
            this.alpha = alpha;
            return this;
        }

        public ZalvaDexConfigBuilder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public ZalvaDexConfigBuilder zalvaDexPosition(ZalvaDexPosition position) {
            this.position = position;
            return this;
        }

        public ZalvaDexConfigBuilder zalvaDex(String text) {
            this.text = text;
            return this;
        }

        public ZalvaDexConfigBuilder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public ZalvaDexConfigBuilder textShader(Shader textShader) {
            this.textShader = textShader;
            return this;
        }

        public ZalvaDexConfigBuilder textFont(String textFont) {
            this.textFont = textFont;
            return this;
        }

        public ZalvaDexConfigBuilder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public ZalvaDexConfig build() {
            return new ZalvaDexConfig(this);
        }
    }
}
