/*
 * Joins BaseValue and ResultHolder in one type without adding members.
 */
package app.util.function

import base.ResultHolder

interface ResultProvider<R> : BaseValue<R>, ResultHolder<R>
