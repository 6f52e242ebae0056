// Stand-in for the Tinkoff acquiring SDK's run-mode enum (the SDK is not served here).
package unnamed

enum class RunMode { UNDEFINED }
