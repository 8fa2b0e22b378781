// Stand-in for part of the Fleet host: a chunk of bytes sent over RPC.
package fleet.rpc.core

class Blob(val bytes: ByteArray)
