/*
 * Defines one output-side step that acts on a batch context.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.BatchContext;

public interface Output {
	void handle(BatchContext ctx);
}
