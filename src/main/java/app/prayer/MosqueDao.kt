package app.prayer

/**
 * The access object of the mosque table, which the app no longer reads or writes.
 */
interface MosqueDao
