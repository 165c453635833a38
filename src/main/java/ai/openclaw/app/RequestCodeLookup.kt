/*
 * Returns a bound containsKey, so later changes to that map object show up.
 */
package ai.openclaw.app

internal fun requestCodeChecker(
  requests: Map<Int, *>,
): (Int) -> Boolean {
  return requests::containsKey
}
