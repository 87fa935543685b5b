/*
 * Another zero-argument callback that does nothing when invoked.
 */
package pl.solrerio.app

private object NoOpSecondAction : () -> Unit { override fun invoke() {} }
