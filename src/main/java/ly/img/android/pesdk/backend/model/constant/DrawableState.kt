/*
 * Wraps an Android drawable state list, an int array of attribute ids, so it can pass through a
 * Parcel and be matched against candidate lists. writeToParcel and the Parcel constructor write
 * and read the same single int array. The companion builds a name-to-id table of android state_
 * attributes by reflection and picks a matching candidate with StateSet.
 */
package ly.img.android.pesdk.backend.model.constant

import android.R
import android.os.Parcel
import android.os.Parcelable
import android.util.StateSet

import java.util.HashMap

/**
 * Parcelable holder of a drawable state list.
 */
class DrawableState constructor(vararg val stateList: Int) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeIntArray(stateList)
    }

    constructor(array: Array<Int>) : this(*array.toList().toIntArray())

    /**
     * Reads back the one int array written by writeToParcel; the !! throws if the parcel holds a
     * null array there.
     */
    constructor(parcel: Parcel) : this(
        *parcel.createIntArray()!!
    )

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DrawableState> {
            override fun createFromParcel(parcel: Parcel): DrawableState {
                return DrawableState(parcel)
            }

            override fun newArray(size: Int): Array<DrawableState?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * All android "state_" attributes, mapped from their name to their attribute id.
         */
        @JvmField
        val androidStates: HashMap<String, Int> = HashMap<String, Int>().apply {
            // getInt(null) works because android.R.attr fields are static.
            for (field in R.attr::class.java.fields) {
                val name = field.name
                if (name.startsWith("state_")) {
                    put(name, field.getInt(null))
                }
            }
        }

        @JvmStatic
        fun findBestMatch(state: DrawableState, available: Array<DrawableState>) : DrawableState?{
            return findBestMatch(state.stateList, available)
        }

        @JvmStatic
        fun findBestMatch(state: IntArray, available: Array<DrawableState>) : DrawableState?{
            var bestState:DrawableState? = null
            for (drawableState in available) {
                if(StateSet.stateSetMatches(drawableState.stateList, state)){
                    for (i in drawableState.stateList){
                        if(i !in state){
                            break
                        }
                    }
                    bestState = drawableState
                }
            }
            return bestState
        }
    }
}
