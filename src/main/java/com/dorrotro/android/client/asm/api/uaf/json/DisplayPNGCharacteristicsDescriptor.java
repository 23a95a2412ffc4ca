package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * DisplayPNGCharacteristicsDescriptor dictionary of the UAF specifications (PNG image the
 * authenticator can display for transaction confirmation).
 */
public class DisplayPNGCharacteristicsDescriptor {

    @Expose
    public long width;

    @Expose
    public long height;

    @Expose
    public short bitDepth;

    @Expose
    public short colorType;

    @Expose
    public short compression;

    @Expose
    public short filter;

    @Expose
    public short interlace;

    @Expose
    public List<RgbPaletteEntry> plte;

    /**
     * rgbPaletteEntry dictionary.
     */
    public static class RgbPaletteEntry {

        @Expose
        public int r;

        @Expose
        public int g;

        @Expose
        public int b;
    }
}
