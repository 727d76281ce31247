/*
 * Keeps one Realm per thread in a shared map of weak references and wraps common reads, writes and
 * deletes around it. Every helper goes through getRealm, so calls on one thread share that
 * thread's realm, including nested calls inside a transaction. Writes run through
 * executeTransaction. Nullable results are null when no realm is obtained. close drops the current
 * thread's entry, so the next call opens a fresh realm.
 */
package com.fenvito.cycletrack.db

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object RealmManager {

    // One realm reference per thread id; the map is shared by all threads
    private val realmRefs: MutableMap<Long, Pair<WeakReference<Thread>, WeakReference<Realm>>> = ConcurrentHashMap()

    /**
     * Returns the realm cached for the current thread.
     *
     * If none is cached, or the cached one belongs to another thread or is gone,
     * a new default realm is opened and cached.
     */
    fun getRealm(): Realm? {
        val threadId = Thread.currentThread().id
        // The id key alone does not identify a thread, because the JVM may give a finished
        // thread's id to a new thread; comparing the weakly held Thread catches that case.
        return realmRefs[threadId]?.let { refs ->
            if (refs.first.get() != Thread.currentThread() || refs.second.get() == null) {
                Realm.getDefaultInstance().also { realm ->
                    realmRefs[threadId] =
                            WeakReference(Thread.currentThread()) to WeakReference(realm)
                }
            } else {
                refs.second.get()
            }
        } ?: Realm.getDefaultInstance().also { realm ->
            realmRefs[threadId] = WeakReference(Thread.currentThread()) to WeakReference(realm)
        }
    }

    inline fun <reified T : RealmObject> getNew(): T? {
        var newInstance: T? = null

        // The nested getRealm runs on the same thread, so it returns the cached realm that owns
        // this transaction; the object gets no primary key.
        getRealm()?.executeTransaction {
            newInstance = getRealm()?.createObject(T::class.java)
        }

        return newInstance
    }

    inline fun <reified T : RealmObject> getExisting(
        fieldName: String,
        value: String
    ): T? {
        // Returns the first object whose field equals value, or null when none matches or no realm
        // is available.
        return getRealm()?.where(T::class.java)?.equalTo(fieldName, value)?.findFirst()
    }

    inline fun <reified T : RealmObject> getExisting(
        fieldName: String,
        value: Long
    ): T? {
        return getRealm()?.where(T::class.java)?.equalTo(fieldName, value)?.findFirst()
    }

    inline fun <reified T : RealmObject> getQuery(): RealmQuery<T>? {
        return getRealm()?.where(T::class.java)
    }

    fun <T : RealmObject> getManagedClone(original: T): T? {
        var managedClone: T? = null

        getRealm()?.executeTransaction {
            managedClone = getRealm()?.copyToRealm(original)
        }

        return managedClone
    }

    inline fun <reified T : RealmObject> getList(): RealmResults<T>? {
        return getRealm()?.where(T::class.java)?.findAll()
    }

    inline fun <reified T : RealmObject> getList(fieldName: String, value: Int): RealmResults<T>? {
        return getRealm()?.where(T::class.java)?.equalTo(fieldName, value)?.findAll()
    }

    inline fun <reified T : RealmObject> getUnmanagedList(): List<T>? {
        // First retrieve results from query and then return an unmanaged copy of them
        getRealm()?.let { realm ->
            realm.where(T::class.java)?.findAll()
                    ?.let { results -> getRealm()?.copyFromRealm(results) }
                    ?.let {
                        return it

                    }
        }
        return null
    }

    fun <T : RealmObject> RealmResults<T>.getUnmanagedList(): List<T>? {
        // Copy from realm gives a list of unmanaged items
        getRealm()?.let {
            return it.copyFromRealm(this)
        }
        return null
    }

    inline fun <reified T : RealmObject> getNewWithTimeAsPrimary(): T? {
        var newInstance: T? = null

        getRealm()?.executeTransaction {
            getRealm()?.let{ realm ->
                val primaryKey = System.currentTimeMillis()
                newInstance = realm.createObject(T::class.java, primaryKey)
            }
        }

        return newInstance
    }

    fun close(): Unit? {
        // Returns null if the thread had no entry or its realm was already collected; the next
        // getRealm on this thread opens a new instance.
        return realmRefs.remove(Thread.currentThread().id)?.second?.get()?.close()
    }

    fun insert(list: List<RealmObject>): Unit? {
        return getRealm()?.executeTransaction {
            // insert writes without handing back managed objects; insertAndCopy below returns
            // them.
            getRealm()?.insert(list)
        }
    }

    fun insert(obj: RealmObject): Unit? {
        return getRealm()?.executeTransaction {
            getRealm()?.insert(obj)
        }
    }

    fun <T : RealmObject> insertAndCopy(list: List<T>): List<T> {
        var managedClone: List<T>? = null

        getRealm()?.executeTransaction {
            managedClone = getRealm()?.copyToRealm(list)?.toList()
        }

        // An empty list means either that nothing was given or that no realm was available.
        return managedClone ?: emptyList()
    }

    fun <T : RealmObject> insertAndCopy(obj: T): T? {
        var managedClone: T? = null

        getRealm()?.executeTransaction {
            managedClone = getRealm()?.copyToRealm(obj)
        }

        return managedClone
    }

    fun execute(toExecute: () -> Unit): Unit? {
        return getRealm()?.executeTransaction {
            // The block runs inside the transaction, so RealmManager calls it makes on this thread
            // join the same write.
            toExecute()
        }
    }

    inline fun <reified T : RealmObject> delete(): Unit? {
        return getRealm()?.executeTransaction {
            getRealm()?.delete(T::class.java)
        }
    }

    fun deleteAll() {
        // Unlike the other deletes, this opens no transaction of its own.
        getRealm()?.deleteAll()
    }

    inline fun <reified T : RealmObject> delete(fieldName: String, value: Long) {
        // The lookup happens before the transaction; when nothing matches, the transaction still
        // runs and deletes nothing.
        getRealm()?.where(T::class.java)?.equalTo(fieldName, value)?.findFirst().also { realmObj ->
            getRealm()?.executeTransaction {
                realmObj?.deleteFromRealm()
            }
        }
    }
}
