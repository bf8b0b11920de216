package com.ralriza.PrimeLab.data;

// origin of data
public enum DataOrigin {
    /**
     * Marks that no source has been set for the data.
     */
    ORIGIN_NONE,
    ORIGIN_LOCAL,
    ORIGIN_PLD,
    ORIGIN_CLOUD
}
