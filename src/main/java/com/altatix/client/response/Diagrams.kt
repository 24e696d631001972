/*
 * Diagram answers: class diagrams, database schemas, migrations, Terraform infrastructure and
 * Terraform registry lookups. Each diagram holds its boxes and the links between them, and a
 * migration wraps a full DatabaseDiagram of the resulting schema.
 */
package com.altatix.client.response

/** Classes of a file or folder with their members, and the links between them. */
data class ClassDiagram(val path: String, val focus: String?, val classes: List<ClassBox>, val links: List<ClassLink>)
/**
 * A class with its members as strings, placed by file and line.
 */
data class ClassBox(val id: String, val name: String, val file: String, val line: Int, val members: List<String>)
data class ClassLink(val from: String, val to: String, val kind: String)

/** The tables of one SQL schema folder, its files applied in name order. */
data class DatabaseDiagram(val root: String, val files: List<String>, val tables: List<TableBox>, val references: List<TableReference>)
/**
 * primaryKey lists column names of the table.
 */
data class TableBox(val name: String, val file: String, val columns: List<TableColumn>, val primaryKey: List<String>)
data class TableColumn(val name: String, val type: String, val nullable: Boolean)
/**
 * Links the columns of from to toColumns of to.
 */
data class TableReference(val from: String, val columns: List<String>, val to: String, val toColumns: List<String>)

/** The schema once a migration is applied, and the tables it touches. */
data class MigrationPicture(val root: String, val path: String, val touched: List<String>, val diagram: DatabaseDiagram)

/** The resources, data sources and modules of one Terraform root, and which refers to which. */
data class InfraDiagram(val root: String, val files: List<String>, val nodes: List<InfraNode>, val references: List<InfraReference>)
/**
 * source is nullable; kind, type and name describe the node at file and line.
 */
data class InfraNode(val id: String, val kind: String, val type: String, val name: String, val file: String, val line: Int, val source: String?)
data class InfraReference(val from: String, val to: String)

/** Terraform registry answers. */
data class RegistryModules(val modules: List<RegistryModule>, val nextOffset: Int?)
data class RegistryModule(val id: String, val source: String, val version: String, val description: String, val downloads: Long)
/**
 * installed is nullable and given beside upgrade and the list of versions.
 */
data class ModuleManual(
    val source: String,
    val version: String,
    val versions: List<String>,
    val installed: String?,
    val upgrade: Boolean,
    val inputs: List<ModuleField>,
    val outputs: List<ModuleField>,
    val readme: String,
)
/**
 * type may be null; required flags a field that must be set.
 */
data class ModuleField(val name: String, val type: String?, val description: String, val required: Boolean)
