package com.fenvotor.saltim.imanage.network.entities

/** An iManage workspace: its id ("<library>!<number>"), name and library. */
data class Workspace(val id: String, val name: String, val database: String)
