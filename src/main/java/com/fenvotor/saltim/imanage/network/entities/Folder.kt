package com.fenvotor.saltim.imanage.network.entities

/** An iManage folder: its id ("<library>!<number>", e.g. "ACTIVE!46"), name and library. */
data class Folder(val id: String, val name: String, val database: String?, val has_subfolders: Boolean = false)
