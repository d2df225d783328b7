/*
 * Holds one commit record: author, three timestamps, full and short ids, parent ids, title and
 * project id.
 */
package com.jalvavan.boai.entity

import java.util.Date

data class CommitEntity(
    val author_email: String,
    val author_name: String,
    val authored_date: Date,
    val committed_date: Date,
    val created_at: Date,
    val id: String,
    val parent_ids: List<String>,
    val short_id: String,
    val title: String,
    val project_id: String
)
