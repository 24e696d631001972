/*
 * Converts trace exports into CapturedSpan values and runs a local HTTP endpoint that accepts
 * them. Otlp parses OTLP JSON and protobuf bodies, takes service.name from each resource and tags
 * every span with a caller-given sourceRef. Its receiver hands a POST's path to the accept
 * callback together with a parser bound to that body. XRaySegments walks one segment document
 * depth-first, flattening it and its subsegments into spans.
 */
package com.altatix.observability

import com.altatix.client.Json
import com.altatix.client.observability.CapturedSpan
import com.sun.net.httpserver.HttpServer
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest
import io.opentelemetry.proto.common.v1.KeyValue
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.HexFormat
import tools.jackson.databind.JsonNode

/** Reads OTLP/JSON trace exports (what OTEL_EXPORTER_OTLP_PROTOCOL=http/json sends, and collectors' file exports) and OTLP/protobuf ones. */
internal object Otlp {
    /**
     * The index matches the OTLP numeric span kind, 0 through 5; any other number falls back to
     * internal.
     */
    private val KINDS = listOf("unspecified", "internal", "server", "client", "producer", "consumer")
    /**
     * HexFormat.of() writes lowercase hex with no delimiters.
     */
    private val HEX = HexFormat.of()

    /**
     * Reads either scopeSpans or instrumentationLibrarySpans per resource; a resource without
     * service.name gives unknown, and a span missing traceId, spanId or a timestamp makes the
     * parse throw.
     */
    fun spans(export: JsonNode, sourceRef: String): List<CapturedSpan> =
        export["resourceSpans"]?.values().orEmpty().flatMap { rs ->
            val service = attributes(rs["resource"]?.get("attributes"))["service.name"] ?: "unknown"
            (rs["scopeSpans"] ?: rs["instrumentationLibrarySpans"])?.values().orEmpty().flatMap { ss ->
                ss["spans"]?.values().orEmpty().map { s ->
                    // Kinds and status codes come as numbers or as enum names, depending on the exporter.
                    val kind = s["kind"]?.let { k -> if (k.isNumber) KINDS.getOrElse(k.asInt()) { "internal" } else k.asString().removePrefix("SPAN_KIND_").lowercase() } ?: "internal"
                    // Only code 2 or STATUS_CODE_ERROR marks an error; an absent status or any
                    // other code does not.
                    val code = s["status"]?.get("code")
                    CapturedSpan(
                        s["traceId"].asString(), s["spanId"].asString(), s["parentSpanId"]?.asString()?.takeIf { it.isNotEmpty() },
                        service, s["name"]?.asString().orEmpty(), kind,
                        s["startTimeUnixNano"].asString().toLong(), s["endTimeUnixNano"].asString().toLong(),
                        code != null && (code.asString() == "2" || code.asString() == "STATUS_CODE_ERROR"),
                        attributes(s["attributes"]), sourceRef,
                    )
                }
            }
        }

    /** The same spans from OTLP/protobuf (what the Java agent and Python's SDK send); ids in hex, as JSON has them. */
    fun spans(export: ExportTraceServiceRequest, sourceRef: String): List<CapturedSpan> = export.resourceSpansList.flatMap { rs ->
        val service = attributes(rs.resource.attributesList)["service.name"] ?: "unknown"
        // Only scopeSpans are read here; an empty parentSpanId formats to an empty string and
        // becomes null, as roots do on the JSON path.
        rs.scopeSpansList.flatMap { ss ->
            ss.spansList.map { s ->
                CapturedSpan(
                    HEX.formatHex(s.traceId.toByteArray()), HEX.formatHex(s.spanId.toByteArray()), HEX.formatHex(s.parentSpanId.toByteArray()).ifEmpty { null },
                    service, s.name, KINDS.getOrElse(s.kindValue) { "internal" },
                    s.startTimeUnixNano, s.endTimeUnixNano, s.status.codeValue == 2, attributes(s.attributesList), sourceRef,
                )
            }
        }
    }

    /**
     * Takes whichever field of the value is set, via toString; a value with no field set maps to
     * an empty string, and a duplicate key keeps its last value.
     */
    private fun attributes(list: List<KeyValue>) = list.associate { it.key to (it.value.allFields.values.firstOrNull()?.toString() ?: "") }

    /**
     * Scalars come through as text, while array and key-list values are kept as their JSON text.
     */
    private fun attributes(list: JsonNode?): Map<String, String> =
        list?.values().orEmpty().associate { a -> a["key"].asString() to (a["value"]?.values()?.firstOrNull()?.let { if (it.isValueNode) it.asString() else it.toString() } ?: "") }

    /** A loopback receiver of JSON and protobuf; [accept] gets the path after /c/ and the export's spans for a sourceRef. */
    fun receiver(accept: (String, (String) -> List<CapturedSpan>) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/c/") { ex ->
                val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                val status = try {
                    // Anything but a POST to a path ending in /v1/traces gets 404; a Content-Type
                    // naming neither json nor protobuf gets 415.
                    if (ex.requestMethod != "POST" || !ex.requestURI.path.endsWith("/v1/traces")) 404
                    else if ("json" !in type && "protobuf" !in type) 415
                    else {
                        val body = ex.requestBody.readAllBytes()
                        // For /c/run-1/v1/traces the callback gets run-1; the parser it receives
                        // decodes the body only when called, for whatever sourceRef is passed.
                        accept(ex.requestURI.path.removePrefix("/c/").removeSuffix("/v1/traces")) {
                            if ("json" in type) spans(Json.mapper.readTree(body), it) else spans(ExportTraceServiceRequest.parseFrom(body), it)
                        }
                        200
                    }
                } catch (e: Exception) {
                    // Any failure while reading, parsing or inside accept is answered with 400.
                    400
                }
                // An empty answer is an empty protobuf ExportTraceServiceResponse too.
                val body = if (status == 200 && "json" in type) "{}".toByteArray() else byteArrayOf()
                ex.responseHeaders.add("Content-Type", if ("protobuf" in type) "application/x-protobuf" else "application/json")
                // A length of -1 tells HttpServer that no body follows.
                ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // Port 0 lets the system choose a free port, which callers read from the returned
            // server's address.
            start()
        }
}

/** Turns X-Ray segment documents, with their subsegments, into spans. */
internal object XRaySegments {
    fun spans(document: String, sourceRef: String): List<CapturedSpan> {
        val segment = Json.mapper.readTree(document)
        val out = mutableListOf<CapturedSpan>()
        fun walk(s: JsonNode, trace: String, parent: String?, service: String, top: Boolean) {
            // The top segment becomes a server span; subsegments are client spans when their
            // namespace is remote and internal otherwise.
            val kind = if (top) "server" else if (s["namespace"]?.asString() == "remote") "client" else "internal"
            val error = s["error"]?.asBoolean() == true || s["fault"]?.asBoolean() == true
            // Times are decimal seconds scaled by 1e9, so start 1.5 gives 1500000000; without
            // end_time a span ends at its own start.
            out += CapturedSpan(
                trace, s["id"].asString(), parent, service, s["name"].asString(), kind,
                (s["start_time"].asDouble() * 1e9).toLong(), ((s["end_time"]?.asDouble() ?: s["start_time"].asDouble()) * 1e9).toLong(),
                error, emptyMap(), sourceRef,
            )
            // Each subsegment's parent is the enclosing segment's id, and its service stays the
            // top segment's name.
            s["subsegments"]?.values()?.forEach { walk(it, trace, s["id"].asString(), service, false) }
        }
        // The top segment's parent_id, when present, links it to a span outside this document.
        walk(segment, segment["trace_id"].asString(), segment["parent_id"]?.asString(), segment["name"].asString(), true)
        return out
    }
}
