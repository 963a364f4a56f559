/*
 * Dispatches a two-argument call to one of several callbacks by kind. The callbacks fail a pending
 * update, fold over coroutine context elements, look up serializers for a class with type
 * arguments, and add query parameters to an authorization URL builder. The fold callbacks take the
 * accumulator first and the element second, matching CoroutineContext.fold, so each returns the
 * next accumulator. Kinds above 14 fall through to the user-parameter case.
 */
package androidx.datastore.core

import android.text.TextUtils
import com.peltelix.sdk.PeltelixAuth
import java.util.ArrayList
import java.util.concurrent.CancellationException
import kotlin.coroutines.CombinedContext
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.serialization.SerializersKt
import kotlinx.serialization.builtins.BuiltinSerializersKt
import kotlinx.serialization.modules.SerializersModuleKt

/**
 * Several two-argument lambdas merged into one class; [kind] selects the lambda.
 */
class c_2(
    @JvmField val kind: Int,
) : (Any?, Any?) -> Any? {

    override fun invoke(acc: Any?, element: Any?): Any? {
        return when (kind) {
            0 -> {
                val update = acc as Message.Update<*>
                val throwable = element as Throwable?

                update.b.m(
                    throwable ?: CancellationException(
                        "DataStore scope was cancelled before updateData could complete"
                    )
                )
                Unit
            }
            1 -> CombinedContext.i(acc as String, element as CoroutineContext.Element)
            2 -> CoroutineContext.DefaultImpls.a(
                acc as CoroutineContext,
                element as CoroutineContext.Element
            )
            3 -> {
                val copyable = acc as Boolean
                val elem = element as CoroutineContext.Element

                // Folding from false gives true once any element is copyable, e.g. elements
                // [plain, copyable] go false, then true, and stay true.
                copyable || elem is CopyableThreadContextElement<*>
            }
            4 -> {
                val context = acc as CoroutineContext
                val contextElement = element as CoroutineContext.Element

                // Copyable elements are added as the result of l() instead of themselves; other
                // elements are added unchanged.
                if (contextElement is CopyableThreadContextElement<*>) {
                    context.plus(contextElement.l())
                } else {
                    context.plus(contextElement)
                }
            }
            5 -> acc == element
            6 -> {
                val count = acc as Int
                val elem = element as CoroutineContext.Element

                // The element itself is ignored; folding from 0 counts elements, e.g. a context
                // with three elements yields 3.
                count + 1
            }
            7 -> {
                val kClass = acc as KClass<Any>
                val shape = element as List<KType>

                // The !! throws NullPointerException if d returns null for these type arguments.
                val args = SerializersKt.d(
                    SerializersModuleKt.a,
                    shape,
                    true
                )!!

                SerializersKt.a(kClass, args, kotlinx.serialization.b(shape, 0))
            }
            8 -> {
                val kClass = acc as KClass<Any>
                val shape = element as List<KType>

                val typeArgs = SerializersKt.d(
                    SerializersModuleKt.a,
                    shape,
                    true
                )!!

                // A null lookup ends the call with null instead of passing it to
                // BuiltinSerializersKt.a.
                val s = SerializersKt.a(kClass, typeArgs, kotlinx.serialization.b(shape, 1))
                    ?: return null
                BuiltinSerializersKt.a(s)
            }
            9 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val bool = element as Boolean
                // true is written as "force" and false as "auto".
                builder.a.appendQueryParameter("approval_prompt", if (bool) "force" else "auto")
                Unit
            }
            10 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val bool = element as Boolean
                // The boolean is written as the literal text "true" or "false".
                builder.a.appendQueryParameter("single_select", bool.toString())
                Unit
            }
            11 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val str = element!!.toString()
                // An empty string adds no state parameter; a null element throws
                // NullPointerException at the !! before this check.
                if (str != "") {
                    builder.a.appendQueryParameter("state", str)
                }
                Unit
            }
            12 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val list = element as ArrayList<Any>
                // Items are converted to strings and joined with single spaces, e.g. [a, b]
                // becomes "a b"; an empty list still adds flags with an empty value.
                val flags = list.map { it.toString() }
                builder.a.appendQueryParameter(
                    "flags",
                    TextUtils.join(" ", flags)
                )
                Unit
            }
            13 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                // Unlike state, make, single_select_vin and user are added even when their text is
                // empty.
                val make = element!!.toString()
                builder.a.appendQueryParameter("make", make)
                Unit
            }
            14 -> {
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val vin = element!!.toString()
                builder.a.appendQueryParameter("single_select_vin", vin)
                Unit
            }
            else -> {
                // Any kind above 14 reaches this branch.
                val builder = acc as PeltelixAuth.AuthUrlBuilder
                val user = element!!.toString()
                builder.a.appendQueryParameter("user", user)
                Unit
            }
        }
    }
}
