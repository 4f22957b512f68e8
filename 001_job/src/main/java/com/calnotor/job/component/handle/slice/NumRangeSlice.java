/*
 * Cuts the integer range from start to end into tot equal-width slices numbered 0 to tot-1. The
 * public slice loops over the ids, and the protected overload computes each one's bounds. A
 * default of 0 to 16382 in 16 slices is created on first request and shared through a static
 * field.
 */
package com.calnotor.job.component.handle.slice;

import cn.hutool.core.convert.Convert;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.SliceInfo;
import com.calnotor.job.spi.JobSlice;

import java.util.ArrayList;
import java.util.List;

public class NumRangeSlice implements JobSlice {

	public static void main(String[] args) {
		NumRangeSlice slice = new NumRangeSlice();
		SliceInfo range = new SliceInfo("0", "0", "16382", "32");
		List<SliceInfo> rtn = slice.slice(range);

		System.out.println(JSONUtil.toJsonStr(rtn));

	}

	private static SliceInfo defaultSliceInfo = null;

	@Override
	public SliceInfo getDefaultSliceInfo() {
		if (defaultSliceInfo == null) {
			defaultSliceInfo = new SliceInfo("0", "0", "16382", "16");
		}
		return defaultSliceInfo;
	}

	@Override
	public List<SliceInfo> slice(SliceInfo range) {

		List<SliceInfo> rangeList = new ArrayList<>();
		// A tot of 0 or less leaves the loop unrun and returns an empty list.
		for (int i = 0; i < range.getsTot(); i++) {

			rangeList.add(slice(range, i));
		}

		return rangeList;
	}

	protected SliceInfo slice(SliceInfo range, int sliceId) {

		// A missing start falls back to 0 through Convert.toInt, but end goes through
		// Integer.parseInt and must be a valid integer.
		int min = Convert.toInt(range.getsStart(), 0);
		int max = Integer.parseInt(range.getsEnd());
		int tot = range.getsTot();

		// Slot width is (max - start)/tot rounded up, e.g. 16382/32 gives 512; a tot of 0 would
		// make the division meaningless, and the public slice never calls this with one.
		int slotNum = (int) Math.ceil((double) (max - min) / tot);

		// Bounds are inclusive. With 0 to 16382 in 32 slices, id 0 covers 0..511 and id 1 covers
		// 512..1023.
		int start = min + slotNum * (sliceId);
		int end = min + (slotNum * (sliceId + 1)) - 1;
		// The last slice always ends at max - 1 whatever the rounding, so id 31 in that example
		// covers 15872..16381 and max itself is never included.
		if (sliceId == (tot - 1)) {
			end = max - 1;
		}

		SliceInfo rtn = new SliceInfo();
		rtn.setsStart(String.valueOf(start));
		rtn.setsEnd(String.valueOf(end));
		rtn.setsTot(tot);
		rtn.setSliceId(String.valueOf(sliceId));

		return rtn;
	}

	@Override
	public String name() {
		return "NumRangeSlice";
	}

	@Override
	public String desc() {
		return "按数字范围做任务拆分";
	}

	@Override
	public boolean isSingle() {
		return true;
	}
}
