/*
 * Serves weather areas and items from the local data provider, and refreshes them from the API
 * client. Each refresh writes the downloaded data and then stamps an update time under a key. The
 * status methods read those same keys to report whether a refresh is due, so the key strings must
 * match on both sides.
 */
package com.example.mytrekking

class Weather(
    private var dataProviderObject: DataProviderInterface,
    private var apiClientObject: APIClient
) {

    /**
     * A stored time of 0 means the key was never stamped, which gives 2. Otherwise an age strictly
     * above the expiration constant gives 1, and an age exactly equal to it still gives 0.
     */
    fun getDirStatus(): Int {//0 OK, 1 - old, 2 - first fetch
        val lastUpd = dataProviderObject.getItemUpdated("weatherdir")
        if (lastUpd == 0L) {
            return 2
        }
        if(GetCurrentTime() - lastUpd > WEATHER_EXPIRATION_TIME) {//1 Hour
            return 1
        }
        return 0
    }
    fun getItemStatus(itemid : String): Int {//0 OK, 1 - old, 2 - first fetch
        // This key must match the one stamped in refreshItemState.
        val lastUpd = dataProviderObject.getItemUpdated("weatheritem" + itemid)
        if (lastUpd == 0L) {
            return 2
        }
        if(GetCurrentTime() - lastUpd > WEATHER_EXPIRATION_TIME) {//1 Hour
            return 1
        }
        return 0
    }
    fun getDir() : Array<Area> {
        return dataProviderObject.getAreas()
    }
    fun getSubDir(areaid: String) : Array<WeatherItem> {
        return dataProviderObject.getWeatherItems(areaid)
    }
    fun getDirTitle(id : String) : String
    {
        val areas = dataProviderObject.getAreas()
        for(area in areas) {
            if(area.ID == id) {
                return area.Title
            }
        }
        // If no area has that ID, the result is an empty title.
        return ""
    }
    fun getItem(itemid : String) : WeatherItem? {
        return dataProviderObject.getWeatherItem(itemid)
    }

    fun getItemInfo(itemid: String):  HashMap<String, WeatherItemState>
    {
        val data = dataProviderObject.getWeatherItemData(itemid)
        val res = HashMap<String, WeatherItemState>()
        for(rec in data)
        {
            // Records that share an ID overwrite earlier ones, so the last one wins.
            res[ rec.ID ] = rec
        }
        return res
    }

    //download start
    fun refreshDir() : Boolean {
        // Only the API call is guarded. A failure returns before any store write, while exceptions
        // from the store still propagate.
        val weatherDir = try { apiClientObject.getWeatherDir() } catch (e: Exception) { return false }
        val areas = ArrayList<Area>()
        for(areaDir in weatherDir) {
            val area : Area = areaDir.area
            val items = areaDir.Items
            dataProviderObject.updateWeatherItems(area.ID, items.toCollection(ArrayList<WeatherItem>()))
            areas.add(area)
        }
        dataProviderObject.updateAreas(areas)
        // The stamp comes last, so the status stays stale unless every write above completed.
        dataProviderObject.setItemUpdated("weatherdir")
        // False when the service could not be reached, so the caller can show its error dialog.
        return true
    }
    fun refreshItemState(itemID: String) : Boolean {
        val itemStates = try { apiClientObject.getWeatherItemState(itemID) } catch (e: Exception) { return false }
        dataProviderObject.saveWeatherItemData(itemID, itemStates)
        dataProviderObject.setItemUpdated("weatheritem" + itemID)
        return true
    }
}
