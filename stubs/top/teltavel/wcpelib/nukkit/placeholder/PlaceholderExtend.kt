// Stand-in for WcpeLib's placeholder extension: register() files it under its identifier.
package top.teltavel.wcpelib.nukkit.placeholder

import cn.nukkit.Player

abstract class PlaceholderExtend {
    abstract fun getAuthor(): String

    abstract fun getIdentifier(): String

    abstract fun onPlaceholderRequest(player: Player, identifier: String): String

    fun register() {
        registered[getIdentifier()] = this
    }

    companion object {
        val registered = mutableMapOf<String, PlaceholderExtend>()
    }
}
