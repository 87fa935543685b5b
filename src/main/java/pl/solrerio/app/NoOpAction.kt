/*
 * A zero-argument callback whose invocation does nothing and returns Unit.
 */
package pl.solrerio.app

private object NoOpAction : () -> Unit { override fun invoke() {} }
