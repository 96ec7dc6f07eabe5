// Stand-in for the backend (Mpay_mng/*.tranm) and the Aliyun OSS object store, which can't be had
// here: state in memory, started and stopped by the tests.
package com.priribex.rongcb.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the backend's .tranm calls and OSS object PUT/GET from in-memory maps on a local HTTP
 * server, which starts when constructed and ends with stop(). It parses request bodies as flat XML
 * tags, and realNamePic only finds a merchant that realNameMsg already stored.
 */
class BackendStub(port: Int) {

    val scopes = listOf("餐饮", "零售", "服务")

    /** Merchants by IDNUMBER: the fields realNameMsg and realNamePic sent. */
    val merchants = ConcurrentHashMap<String, MutableMap<String, String>>()

    /** OSS objects by path (/bucket/key). */
    private val objects = ConcurrentHashMap<String, ByteArray>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/Mpay_mng/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".tranm")
            reply(exchange, 200, answer(name, fields(String(exchange.requestBody.readBytes()))).toByteArray())
        }
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            if (exchange.requestMethod == "PUT") {
                objects[path] = exchange.requestBody.readBytes()
                reply(exchange, 200, ByteArray(0))
            } else {
                val data = objects[path]
                reply(exchange, if (data == null) 404 else 200, data ?: ByteArray(0))
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(name: String, request: Map<String, String>): String = when (name) {
        "findScobusAll" -> ok(scopes.joinToString("") { "<TRANDETAIL><SCOBUS>$it</SCOBUS></TRANDETAIL>" })
        "queryOtherProduct" ->
            ok("<ISBINDPRODUCT>${if (merchants.containsKey(request["IDNUMBER"])) 1 else 0}</ISBINDPRODUCT>")
        "realNameMsg" -> {
            val id = request["IDNUMBER"]
            if (id.isNullOrEmpty()) refuse("身份证号为空") else ok("").also { merchants[id] = request.toMutableMap() }
        }
        "realNamePic" -> {
            val merchant = merchants.values.find { it["OCRIDNUMBER"] == request["OCRIDCARD"] }
            if (merchant == null) refuse("商户不存在") else ok("").also { merchant.putAll(request) }
        }
        else -> refuse("未知交易 $name")
    }

    private fun ok(body: String) = "<ROOT><RSPCOD>000000</RSPCOD><RSPMSG>成功</RSPMSG>$body</ROOT>"

    private fun refuse(reason: String) = "<ROOT><RSPCOD>999999</RSPCOD><RSPMSG>$reason</RSPMSG></ROOT>"

    private fun fields(body: String) = Regex("<(\\w+)>([^<]*)</\\1>").findAll(body).associate {
        it.groupValues[1] to it.groupValues[2].replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
    }

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
