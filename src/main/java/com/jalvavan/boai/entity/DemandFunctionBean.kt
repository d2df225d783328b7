package com.jalvavan.boai.entity

import java.io.Serializable

/**
 * @param vinScan 车架车牌OCR自动识别
 * @param licenseCapture 行驶证OCR自动识别
 * @param licenseScan 车牌OCR自动识别
 */
class DemandFunctionBean(
    val licenseCapture: Boolean,
    val licenseScan: Boolean,
    val vinScan: Boolean
) :
    Serializable
