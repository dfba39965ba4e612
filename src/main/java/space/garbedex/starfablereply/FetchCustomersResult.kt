/*
 * A thin suspend wrapper that returns StarFableApi's customer-list Result unchanged.
 */
package space.garbedex.starfablereply

suspend fun fetchCustomersResult(devId: String, rec: String): kotlin.Result<List<CustomerItem>> =
        StarFableApi.fetchCustomers(devId, rec)
