/*
 * Base for suspending lambdas with restricted suspension. resumeWith runs invokeSuspend and passes
 * each outcome up the chain of completions. describeStackFrame turns the class's DebugMetadata and
 * its current label into a StackTraceElement. A resume stops as soon as invokeSuspend reports
 * COROUTINE_SUSPENDED; otherwise the outcome, success or caught failure, feeds the next
 * BaseContinuation, and the first completion that is not one receives it through its own
 * resumeWith. The reflective module lookup used for frames is cached in ModuleCache and shared by
 * every instance.
 */
package coroutines

import java.io.Serializable
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

/**
 * completion receives this frame's outcome; when it is null, toString renders a lambda, and
 * resumeWith throws at its !!.
 */
abstract class BaseContinuation(val completion: Continuation<Any?>?): FunctionBase<Any?>,
    Continuation<Any?>,
    Serializable
{
    override val arity = 2
    // Runs the body from its current state with the value or failure it was resumed with;
    // returning COROUTINE_SUSPENDED means it is not finished yet.
    abstract fun invokeSuspend(result: Result<Any?>): Any?

    abstract fun create(value: Any?, completion: Continuation<Any?>): Continuation<Any?>

    final override fun resumeWith(result: Result<Any?>)
    {
        // self and param walk up the completion chain in a loop rather than through nested
        // resumeWith calls, so a long chain of finishing frames does not deepen the stack.
        var self = this
        var param = result
        while (true)
        {
            val completion = self.completion!!
            val outcome: Result<Any?> =
                try
                {
                    val result0 = self.invokeSuspend(param)
                    // Suspension ends this resume at once, and no outer frame is touched.
                    if (result0 === COROUTINE_SUSPENDED)
                    {
                        return
                    }
                    Result.success(result0)
                }
                catch (t: Throwable)
                {
                    // A throw from the body becomes a failure that is handed upward like any
                    // result, so the caller's frame sees it.
                    Result.failure(t)
                }
            // Example: chain A to B to C, where C is not a BaseContinuation: A runs, its outcome
            // becomes B's param on the next pass, and B's outcome goes to C.resumeWith.
            if (completion is BaseContinuation)
            {
                self = completion
                param = outcome
            }
            else
            {
                completion.resumeWith(outcome)
                return
            }
        }
    }


    // No-op by default; subclasses may override it.
    open fun onDispose()
    {
    }

    // Always empty, and init demands the same of any completion, so the whole chain shares an
    // empty context.
    final override val context: CoroutineContext
        get() = EmptyCoroutineContext

    final override fun toString(): String
    {
        if (completion == null) return Reflection.renderLambdaToString(this)
        return describeStackFrame()
    }

    fun describeStackFrame(): String
    {
        var stackTraceElement: StackTraceElement? = null
        var sb = StringBuilder()
        sb.append("Continuation at ")
        // Without DebugMetadata the text falls back to the runtime class name.
        var debugMetadata = javaClass.getAnnotation(DebugMetadata::class.java)
        if (debugMetadata != null)
        {
            var version = debugMetadata.version
            // Version 1 and lower are read; anything higher throws.
            if (version > 1)
            {
                throw IllegalStateException("Debug metadata version mismatch. Expected: 1, got $version. Please update the Kotlin standard library.")
            }
            var i0 = -1
            try
            {
                // label is read reflectively from the subclass; a missing field or failed access
                // leaves i0 at -1, and a non-Int value counts as 0.
                var field = javaClass.getDeclaredField("label")
                field.isAccessible = true
                var obj = field.get(this)
                // label minus one indexes lineNumbers, e.g. label 3 reads lineNumbers[2]; label 0
                // gives -1, which is reported as line -1.
                i0 = ((obj as? Int) ?: 0) - 1
            }
            catch (e: java.lang.Exception)
            {
            }
            var i1 = if (i0 >= 0)
            {
                val lineNumber = debugMetadata.lineNumbers[i0]
                lineNumber
            }
            else
            {
                -1
            }
            // ModuleCache.cache is null until a lookup runs, then holds either the resolved
            // methods or the unsupported marker, so later calls skip the reflection.
            var moduleRef = ModuleCache.cache

            val unsupported = ModuleCache.unsupported

            // Looks up the module name once through reflection and caches the methods
            if (moduleRef == null)
            {
                try
                {
                    var getModuleMethod = Class::class.java.getDeclaredMethod("getModule")
                    var classLoader = javaClass.classLoader
                    var moduleClass = classLoader.loadClass("java.lang.Module")
                    var getDescriptorMethod = moduleClass.getDeclaredMethod("getDescriptor")
                    var descriptorClass = classLoader.loadClass("java.lang.module.ModuleDescriptor")
                    var nameMethod = descriptorClass.getDeclaredMethod("name")
                    moduleRef = ModuleRef(getModuleMethod, getDescriptorMethod, nameMethod)
                    ModuleCache.cache = moduleRef
                }
                catch (e0: java.lang.Exception)
                {
                    // Any failure, e.g. a runtime without java.lang.Module, stores the unsupported
                    // marker so the lookup is not retried.
                    moduleRef = unsupported
                    ModuleCache.cache = moduleRef
                }
            }
            var obj2: String? = null
            if (moduleRef != null && moduleRef != unsupported)
            {
                // Each reflective step may yield null, which leaves obj2 null and the class name
                // without a module prefix.
                var module = moduleRef.getModule?.invoke(javaClass)
                if (module != null)
                {
                    var descriptor = moduleRef.getDescriptor?.invoke(module)
                    if (descriptor != null)
                    {
                        obj2 = moduleRef.getName?.invoke(descriptor) as? String
                    }
                }
            }
            // With a module name the class is written as module/class; without one, only the
            // metadata class name is used.
            var str = if (obj2 == null)
            {
                var className = debugMetadata.className
                className
            }
            else
            {
                var concat0 = obj2 + "/" + debugMetadata.className
                concat0
            }
            stackTraceElement = StackTraceElement(str, debugMetadata.methodName, debugMetadata.sourceFile, i1)
        }
        return sb.append(stackTraceElement ?: javaClass.name).toString()
    }

    init
    {
        // A non-empty completion context is rejected at construction, matching the fixed empty
        // context above.
        if (completion != null)
        {
            if (completion.context !== EmptyCoroutineContext)
            {
                throw IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext")
            }
        }
    }
}
