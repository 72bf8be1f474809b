/*
 * Task counts by state; every count defaults to 0.
 */
package com.seltetix.agent.data.remote

data class TaskStats(
    val pending: Int = 0,
    val running: Int = 0,
    val success: Int = 0,
    val failed: Int = 0
)
