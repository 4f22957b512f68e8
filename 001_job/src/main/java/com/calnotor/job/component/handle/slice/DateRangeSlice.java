/*
 * Splits a date range into calendar-month slices when the mode is "0"; any other mode goes to
 * NOT_SUPPORT's throwThisException. slice checks that start, end and mode are set, then hands
 * month mode to sliceByMonthMode, which numbers the slices from 0 in order. A default SliceInfo is
 * created on first request and kept in a static field shared by every instance.
 */
package com.calnotor.job.component.handle.slice;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.SliceInfo;
import com.calnotor.job.spi.JobSlice;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateRangeSlice implements JobSlice {

	public static void main(String[] args) {

		DateRangeSlice slice = new DateRangeSlice();
		SliceInfo range = new SliceInfo("0", "2019-7-1", "2021-12-1", "32");
		List<SliceInfo> rtn = slice.slice(range);

		System.out.println(JSONUtil.toJsonStr(rtn));
	}

	private static SliceInfo defaultSliceInfo = null;

	@Override
	public SliceInfo getDefaultSliceInfo() {
		if (defaultSliceInfo == null) {
			defaultSliceInfo = new SliceInfo("0", "", "", "1");
		}
		return defaultSliceInfo;
	}

	@Override
	public List<SliceInfo> slice(SliceInfo range) {

		// Start, end and mode must all be non-empty, or Assert.notEmpty throws.
		Assert.notEmpty(range.getsStart(), "请设定分片开始日期");
		Assert.notEmpty(range.getsEnd(), "请设定分片结束日期");
		Assert.notEmpty(range.getsMode(), "请设定分片模式");

		if ("0".equalsIgnoreCase(range.getsMode())) {
			return sliceByMonthMode(range);
		}

		SysExceptionEnum.NOT_SUPPORT.throwThisException("日期分片模式", range.getsMode());
		return null;
	}

	/**
	 * @Description:根据月分片，每片从月初开始，到下个月初结束
	 * @param range
	 * @return List<SliceInfo>
	 */
	public List<SliceInfo> sliceByMonthMode(SliceInfo range) {

		Date start = DateUtil.parseDate(range.getsStart());
		Date end = DateUtil.parseDate(range.getsEnd());

		// Only the start is pulled back to the first day of its month; the end is compared as
		// given.
		start = DateUtil.beginOfMonth(start);

		List<SliceInfo> rtn = new ArrayList<>();
		// The loop runs while a slice start is on or before end, so an end that falls on the first
		// of a month gets one more slice starting that day. For example, a start in the middle of
		// month M and an end on the first of M+2 gives three slices: M, M+1 and M+2.
		for (; DateUtil.compare(start, end) <= 0;) {

			// Each slice ends on the first day of the next month, which is also the next slice's
			// start, so adjacent slices share that boundary.
			Date tmpEnd = DateUtil.offsetMonth(start, 1);

			SliceInfo info = new SliceInfo();
			info.setSliceId(String.valueOf(rtn.size()));
			info.setsStart(DateUtil.formatDate(start));
			info.setsEnd(DateUtil.formatDate(tmpEnd));
			rtn.add(info);

			start = tmpEnd;
		}

		return rtn;

	}

	@Override
	public String name() {
		return "DateRangeSlice";
	}

	@Override
	public String desc() {
		return "按日期时间范围做任务拆分";
	}
}
