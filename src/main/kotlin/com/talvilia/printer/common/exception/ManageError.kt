package com.talvilia.printer.common.exception

/**
 * The error a [PrinterManageException] is raised for.
 */
class ManageError
