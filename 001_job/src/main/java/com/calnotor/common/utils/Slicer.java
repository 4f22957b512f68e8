/*
 * Maps a key to a slot, the CRC16 of its UTF-8 bytes modulo the slot count, then maps that slot to
 * one of sliceTotal slices of equal width.
 */
package com.calnotor.common.utils;

import cn.hutool.core.io.checksum.crc16.CRC16XModem;
import cn.hutool.core.util.CharsetUtil;

/**
 * 按key计算槽位(0..16381)及所在分片，与 numRangeSlice 的默认范围一致
 */
public class Slicer {

    static final int SLOT_COUNT = 16382;

    public int getSlotId(String key) {
        CRC16XModem crc = new CRC16XModem();
        byte[] bytes = key.getBytes(CharsetUtil.CHARSET_UTF_8);
        crc.update(bytes, 0, bytes.length);
        return (int) (crc.getValue() % SLOT_COUNT);
    }

    public int getSliceId(int slotId, int sliceTotal) {
        int slotNum = (int) Math.ceil((double) SLOT_COUNT / sliceTotal);
        // With 3 slices each covers ceil(16382/3)=5461 slots, so slot 10922 gives 10922/5461=2 and
        // lands in slice 2; min caps the result at the last slice.
        return Math.min(slotId / slotNum, sliceTotal - 1);
    }
}
