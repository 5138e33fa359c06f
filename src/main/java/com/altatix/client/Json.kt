package com.altatix.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The JSON that requests are written in and licence claims are read from. */
object Json {
  val mapper: ObjectMapper = jacksonObjectMapper()

  fun write(value: Any): String = mapper.writeValueAsString(value)
}
