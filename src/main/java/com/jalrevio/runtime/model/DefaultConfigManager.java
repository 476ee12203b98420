/*
 * Supplies fixed defaults to the base config manager. Incoming config strings are ignored, both
 * shake options are off, and the focus border type and minimum runtime are zero.
 */
package com.jalrevio.runtime.model;

import com.tencent.extend.ESBaseConfigManager;

public class DefaultConfigManager extends ESBaseConfigManager {
    @Override
    public void doConfigs(String config) {

    }

    @Override
    public boolean IsShakeSelf() {
        return false;
    }

    @Override
    public boolean IsListShakeSelf() {
        return false;
    }

    @Override
    public int getFocusBorderType() {
        return 0;
    }

    @Override
    public int getMinRuntime() {
        return 0;
    }
}
