/*
 * Runs jobs whose input or output goes over HTTP to a LocalHttpServer. The server answers each
 * request from a function of its body and records the bodies, paths and headers it receives. The
 * tests cover reading a reply's rows, paging, master data levels, dictionary entries, batched
 * posts, and a signed, encrypted push.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.db.Entity;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.ReturnBiz;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpJobTest extends JobTestSupport {

    @BeforeEach
    void tables() throws Exception {
        sql("drop table if exists h_dst", "create table h_dst (id int, name varchar(20))");
    }

    /**
     * Builds a JSON array of count objects with ids from..from+count-1 and names n plus the id;
     * rows(3, 1) holds one object with id 3 and name n3.
     */
    static String rows(int from, int count) {
        JSONArray rows = new JSONArray();
        for (int i = from; i < from + count; i++) {
            rows.add(new JSONObject().set("id", i).set("name", "n" + i));
        }
        return rows.toString();
    }

    /**
     * read_db carries the URL for the HTTP input, and the rows read are inserted into h_dst.
     */
    JSONObject httpJob(String name, String input, String url) {
        return job(name).set("read_obj_name", input).set("read_db", url).set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"h_dst\",\"handleType\":\"ins\"}");
    }

    @Test
    void httpInputReadsTheRowsOfTheReplyOrFailsOnItsStatus() throws Exception {
        // The reply depends on the body: list nests rows under data.list, bad returns returncode
        // 7, convert replies with a status field, and anything else returns ids 1 and 2 under
        // data.
        try (LocalHttpServer server = new LocalHttpServer(body -> body.contains("list")
                ? "{\"returncode\":\"0\",\"data\":{\"list\":" + rows(3, 1) + "}}"
                : body.contains("bad") ? "{\"returncode\":\"7\",\"msg\":\"no\"}"
                : body.contains("convert") ? "{\"status\":\"ok\",\"data\":" + rows(4, 1) + "}"
                : "{\"returncode\":\"0\",\"data\":" + rows(1, 2) + "}")) {
            // request_param is a JSON string inside read_para; #curday must be replaced by the
            // job's curday value before posting.
            JSONObject job = httpJob("http_in", "httpInput", server.url("/data")).set("curday", "2024-05-06")
                    .set("read_para", "{\"request_param\":\"{\\\"day\\\":\\\"#curday\\\"}\"}");
            assertEquals(200, run(job).getCode());
            assertEquals("{\"day\":\"2024-05-06\"}", server.bodies.get(0));

            // response_result_key list reads the rows from data.list; statusConvert reads the
            // convert reply, which has no returncode.
            assertEquals(200, run(job.set("read_para", "{\"request_param\":\"{\\\"q\\\":\\\"list\\\"}\",\"response_result_key\":\"list\"}")).getCode());
            assertEquals(200, run(job.set("read_para", "{\"request_param\":\"{\\\"q\\\":\\\"convert\\\"}\",\"result_convert\":\"statusConvert\"}")).getCode());
            // 2 + 1 + 1 rows give ids 1 to 4.
            assertEquals(4, count("select count(*) from h_dst where id between 1 and 4"));

            ReturnBiz<String> rtn = run(job.set("read_para", "{\"request_param\":\"{\\\"q\\\":\\\"bad\\\"}\"}"));
            assertEquals(500, rtn.getCode());
            // The failure text must carry the returned code 7 as a comma-joined argument.
            assertTrue(rtn.getContent().contains(",7"), rtn.getContent());
        }
    }

    @Test
    void pageHttpInputReadsPagesUntilAShortOneOrFailsOnAFailedPage() throws Exception {
        // page counts requests, and the request whose number equals failedPage gets returncode
        // 503.
        AtomicInteger page = new AtomicInteger();
        AtomicInteger failedPage = new AtomicInteger(2);
        // incrementAndGet runs once per request, and the later page.get() reads the same number:
        // pages 1 and 2 return 10000 rows each, and page 3 returns 3.
        try (LocalHttpServer server = new LocalHttpServer(body -> page.incrementAndGet() == failedPage.get() ? "{\"returncode\":\"503\"}"
                : "{\"returncode\":\"0\",\"data\":" + rows((page.get() - 1) * 10000, page.get() < 3 ? 10000 : 3) + "}")) {
            ReturnBiz<String> failed = run(httpJob("http_page_fail", "pageHttpInput", server.url("/page"))
                    .set("read_sqlstr", "{\"q\":1}").set("writer_objname", "testOutput"));
            // Page 2 fails, so the whole run fails with 503 in its message.
            assertEquals(500, failed.getCode(), failed.getContent());
            assertTrue(failed.getContent().contains(",503"), failed.getContent());

            page.set(0);
            // Request numbers start at 1, so failedPage 0 never matches and every page succeeds.
            failedPage.set(0);
            server.bodies.clear();

            ReturnBiz<String> rtn = run(httpJob("http_page", "pageHttpInput", server.url("/page"))
                    .set("read_sqlstr", "{\"q\":1}").set("writer_objname", "testOutput"));

            // 10000 + 10000 + 3 = 20003 rows are read, and the short third page ends paging, so no
            // fourth request is made.
            assertTrue(rtn.getContent().startsWith("已读取[20,003]"), rtn.getContent());
            assertEquals(3, server.bodies.size());
            for (int i = 0; i < 3; i++) {
                JSONObject body = JSONUtil.parseObj(server.bodies.get(i));
                // Each request asks for page_no 1, 2 or 3 in turn, with page_size 10000.
                assertEquals(i + 1, body.getInt("page_no"));
                assertEquals(10000, body.getInt("page_size"));
            }
        }
    }

    /**
     * Three nodes of company J1: root R, C under R, and leaf L under C.
     */
    static final String TREE = "[{\"code\":\"R\",\"name\":\"root\",\"parent_id\":\"0\",\"is_parent\":\"1\",\"jygs\":\"J1\"},"
            + "{\"code\":\"C\",\"name\":\"mid\",\"parent_id\":\"R\",\"is_parent\":\"1\",\"jygs\":\"J1\"},"
            + "{\"code\":\"L\",\"name\":\"leaf\",\"parent_id\":\"C\",\"is_parent\":\"0\",\"jygs\":\"J1\"}]";

    /**
     * Target table with room for up to six ancestor levels, l0 to l5.
     */
    static void mdmLevelTable() throws Exception {
        sql("drop table if exists mdm_level", "create table mdm_level (builder_type varchar(10), ent_id bigint, jygs varchar(10),"
                + " code varchar(20), name varchar(20), ori_code varchar(20), level int, l0_code varchar(20), l0_name varchar(20),"
                + " l1_code varchar(20), l1_name varchar(20), l2_code varchar(20), l2_name varchar(20), l3_code varchar(20),"
                + " l3_name varchar(20), l4_code varchar(20), l4_name varchar(20), l5_code varchar(20), l5_name varchar(20))");
    }

    @Test
    void masterDataLevelsHoldTheAncestors() throws Exception {
        mdmLevelTable();
        try (LocalHttpServer server = new LocalHttpServer(body -> "{\"returncode\":\"0\",\"data\":" + TREE + "}")) {
            JSONObject job = httpJob("mdm", "ocmMdm", server.url("/mdm")).set("read_sqlstr", "mkt")
                    .set("process_objname", "castAsMdmLevel")
                    .set("writer_para", "{\"writer_table\":\"mdm_level\",\"handleType\":\"ins\"}");
            assertEquals(200, run(job).getCode());
            assertTrue(server.bodies.get(0).contains("\"fields\":\"ent_id,code,name,parent_id,is_parent,jygs\""), server.bodies.get(0));

            // The first run's rows are marked old; the mdmLevelSave run with group_key
            // builder_type must then add a fresh mkt set and keep the old one.
            sql("update mdm_level set builder_type = 'old'");
            assertEquals(200, run(job.set("process_objname", "").set("writer_objname", "mdmLevelSave")
                    .set("writer_para", "{\"writer_table\":\"mdm_level\",\"group_key\":\"builder_type\"}")).getCode());
        }
        for (String type : new String[]{"old", "mkt"}) {
            // Both sets must match, and ordering by level descending puts the leaf first.
            List<Entity> rows = db().query("select * from mdm_level where builder_type = ? order by level desc", type);
            assertEquals(3, rows.size());
            // Codes carry the company prefix, as in J1-L; l0 holds the nearest ancestor J1-C, and
            // l1 the next one, J1-R.
            assertEquals("J1-L|J1-C|J1-R", rows.get(0).getStr("code") + "|" + rows.get(0).getStr("l0_code") + "|" + rows.get(0).getStr("l1_code"));
            // C has only R above it, so l1 is null.
            assertEquals("J1-C|J1-R|null", rows.get(1).getStr("code") + "|" + rows.get(1).getStr("l0_code") + "|" + rows.get(1).getStr("l1_code"));
        }
    }

    @Test
    void masterDataLevelsKeepTheSameCodesOfTwoCompaniesApart() throws Exception {
        mdmLevelTable();
        // Companies J1 and J2 share the same six codes: A and B under R, a1 and a2 under A, and b1
        // under B.
        JSONArray tree = new JSONArray();
        for (String corp : new String[]{"J1", "J2"}) {
            for (String node : new String[]{"R,0,1", "A,R,1", "B,R,1", "a1,A,0", "a2,A,0", "b1,B,0"}) {
                String[] n = node.split(",");
                tree.add(new JSONObject().set("code", n[0]).set("name", n[0]).set("parent_id", n[1]).set("is_parent", n[2]).set("jygs", corp));
            }
        }
        // the type "org" does not put the company before the codes
        try (LocalHttpServer server = new LocalHttpServer(body -> "{\"returncode\":\"0\",\"data\":" + tree + "}")) {
            assertEquals(200, run(httpJob("mdm_org", "ocmMdm", server.url("/mdm")).set("read_sqlstr", "org").set("process_objname", "castAsMdmLevel")
                    .set("writer_para", "{\"writer_table\":\"mdm_level\",\"handleType\":\"ins\"}")).getCode());
        }
        // 6 nodes times 2 companies gives 12 rows.
        assertEquals(12, count("select count(*) from mdm_level"));
        // The 3 leaves of each company, 6 in all, must sit at level 3 with R as l1_code.
        assertEquals(6, count("select count(*) from mdm_level where code in ('a1','a2','b1') and level = 3"
                + " and l0_code = left(code, 1) and l1_code = 'R'"));
    }

    @Test
    void dictionaryKeepsOneRowPerCode() throws Exception {
        sql("drop table if exists biz_dict_detail", "create table biz_dict_detail (ph_key bigint, ph_timestamp datetime,"
                + " ent_id bigint, dt_code varchar(20), dd_code varchar(20), dd_name varchar(20), dd_value varchar(20), dd_order varchar(20))");
        // The reply's sex list holds code 1 twice, first as m and then as again.
        try (LocalHttpServer server = new LocalHttpServer(body -> "{\"returncode\":\"0\",\"data\":{\"sex\":"
                + "[{\"code\":\"1\",\"name\":\"m\"},{\"code\":\"2\",\"name\":\"f\"},{\"code\":\"1\",\"name\":\"again\"}]}}")) {
            JSONObject job = httpJob("dict", "ocmDict", server.url("/dict")).set("read_sqlstr", "SEX")
                    .set("read_para", "{\"response_result_key\":\"sex\"}").set("process_objname", "castAsBizDict")
                    .set("writer_para", "{\"writer_table\":\"biz_dict_detail\",\"handleType\":\"ins\"}");
            assertEquals(200, run(job).getCode());
            // The request must carry the group code in lower case, sex, although read_sqlstr is
            // SEX.
            assertEquals("sex", JSONUtil.parseObj(server.bodies.get(0)).getStr("dict_group_code"));

            // Existing rows are marked OLD; the bizDictSave run must then add a SEX group and
            // leave OLD in place.
            sql("update biz_dict_detail set dt_code = 'OLD'");
            assertEquals(200, run(job.set("process_objname", "").set("writer_objname", "bizDictSave")
                    .set("writer_para", "{\"writer_table\":\"biz_dict_detail\",\"group_key\":\"dt_code\"}")).getCode());
        }
        assertEquals(2, count("select count(*) from biz_dict_detail where dt_code = 'OLD'"));
        assertEquals(2, count("select count(*) from biz_dict_detail where dt_code = 'SEX'"));
        // Of the two code 1 entries, only the first one, m, is kept.
        assertEquals(1, count("select count(*) from biz_dict_detail where dt_code = 'SEX' and dd_code = '1' and dd_name = 'm'"));
    }

    @Test
    void httpBatchOutputPostsOncePerBatch() throws Exception {
        // 3 rows with batch_num 2 make two batches, of 2 rows and 1 row.
        sql("drop table if exists h_src", "create table h_src (id int, name varchar(20))", "insert into h_src values (1,'a'),(2,'b'),(3,'c')");
        try (LocalHttpServer server = new LocalHttpServer(body -> "{}")) {
            // #tag in writer_db becomes t1 in the path; #item_list in writer_para takes the
            // batch's items, each built per row from writer_sqlstr.
            ReturnBiz<String> rtn = run(job("http_out").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id, name from h_src order by id")
                    .set("batch_num", 2).set("tag", "t1").set("writer_objname", "httpBatchOutput")
                    .set("writer_db", server.url("/push/#tag")).set("writer_para", "{\"items\":#item_list}")
                    .set("writer_sqlstr", "{\"k\":\"#id\",\"v\":\"#name\",\"c\":\"x\"}"));

            assertEquals(200, rtn.getCode(), rtn.getContent());
            assertEquals(2, server.bodies.size());
            assertEquals("/push/t1", server.paths.get(0));
            JSONArray first = JSONUtil.parseObj(server.bodies.get(0)).getJSONArray("items");
            assertEquals(2, first.size());
            // id must come back as the number 1 although the template quotes #id, and the exact
            // string compare also fixes the key order c, v, k.
            assertEquals("{\"c\":\"x\",\"v\":\"a\",\"k\":1}", first.getJSONObject(0).toString());
            assertEquals(1, JSONUtil.parseObj(server.bodies.get(1)).getJSONArray("items").size());
        }
    }

    @Test
    void encryptedPushSignsAndEncryptsTheBatch() throws Exception {
        sql("drop table if exists h_src", "create table h_src (id int, name varchar(20))", "insert into h_src values (1,'a'),(2,'b')");
        // A 16-byte key and a 16-byte iv, so this is AES-128 in CBC mode.
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // The server answers with the code held here, 200 at first.
        AtomicInteger code = new AtomicInteger(200);
        try (LocalHttpServer server = new LocalHttpServer(body -> "{\"code\":\"" + code.get() + "\",\"msg\":\"bad sign\"}")) {
            // writer_para carries appid, iv and key, and mkt_id must be sent as the mallId header.
            JSONObject job = job("push").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id, name from h_src order by id")
                    .set("mkt_id", "M9").set("writer_objname", "maoKuDataPushOutHandle").set("writer_db", server.url("/push"))
                    .set("writer_para", new JSONObject().set("appid", "app1").set("iv", iv).set("key", key).toString());
            assertEquals(200, run(job).getCode());

            String body = server.bodies.get(0);
            assertEquals("app1", server.headers.get(0).getFirst("appId"));
            assertEquals("M9", server.headers.get(0).getFirst("mallId"));
            // sign must be the MD5 hex of the exact body, an ampersand and the key.
            assertEquals(MD5.create().digestHex(body + "&" + key), server.headers.get(0).getFirst("sign"));
            AES aes = new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(CharsetUtil.CHARSET_UTF_8), iv.getBytes(CharsetUtil.CHARSET_UTF_8));
            // The body is Base64 AES ciphertext of the rows' JSON array; decrypting it with the
            // same key and iv gives both rows in id order.
            JSONArray rows = JSONUtil.parseArray(aes.decryptStr(body));
            assertEquals(2, rows.size());
            assertEquals("b", rows.getJSONObject(1).getStr("name"));

            // With code 401 the push must fail, and its message must carry the server's msg.
            code.set(401);
            ReturnBiz<String> refused = run(job.set("log_level", "debug"));
            assertEquals(500, refused.getCode());
            assertTrue(refused.getContent().contains("bad sign"), refused.getContent());
        }
    }
}
