package com.galdador.android.liveupdater;

class Device {
    static final String PANDORA_ID = "X_WW_MODEL_RV01RC01_Y_Z";
}
