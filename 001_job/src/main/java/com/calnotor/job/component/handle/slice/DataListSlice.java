/*
 * Turns a comma-separated list held in the incoming slice's id into one slice per entry. Each
 * slice carries the trimmed entry as its id and "#" as both start and end.
 */
package com.calnotor.job.component.handle.slice;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.calnotor.job.model.SliceInfo;
import com.calnotor.job.spi.JobSlice;

import java.util.ArrayList;
import java.util.List;

public class DataListSlice implements JobSlice {

	/**
	 * Calls Assert.isFalse on StrUtil.isEmpty of an empty string, which is true, so the assertion
	 * throws and the stack trace is printed.
	 */
	public static void main(String[] args) {

		try {
			Assert.isFalse(StrUtil.isEmpty(""), "为空");
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	@Override
	public List<SliceInfo> slice(SliceInfo range) {

		String dataList = range.getSliceId();
		// An empty or null slice_id fails here. String.split drops trailing empty pieces, so
		// "1,2," yields two slices while "1,,2" yields three, the middle one with an empty id.
		Assert.isFalse(StrUtil.isEmpty(dataList), "slice_id 必须填写,使用逗号分隔分片号");
		String[] dataArray = dataList.split(",");

		List<SliceInfo> rtn = new ArrayList<>();
		for (String data : dataArray) {
			SliceInfo sliceInfo = new SliceInfo();
			sliceInfo.setSliceId(StrUtil.trim(data));
			sliceInfo.setsStart("#");// 和占位符约定
			sliceInfo.setsEnd("#");// 和占位符约定

			rtn.add(sliceInfo);
		}

		return rtn;
	}

	@Override
	public String name() {
		return "dataListSlice";
	}

	@Override
	public String desc() {
		return JobSlice.super.desc();
	}
}
