/*
 * Contract for turning a job's HTTP response text into an HttpResultEntityBase. PARAM_KEY holds
 * the job-config parameter names that BaseHttpResultConvert reads.
 */
package com.calnotor.job.utils.http;

import com.calnotor.job.model.JobContext;

public interface HttpResultConvert {

    interface PARAM_KEY {
        String response_status_key = "response_status_key";
        String response_result_key = "response_result_key";
        String response_msg_key = "response_msg_key";
        String response_data_key = "response_data_key";
    }

    String defaultHttpResultConvert = "defaultHttpResultConvert";

    HttpResultEntityBase builder(JobContext jobContext, String response);
}
