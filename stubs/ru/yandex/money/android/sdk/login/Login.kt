// Stand-in for the payment SDK's Yandex login use case outputs.
package ru.yandex.money.android.sdk.login

sealed class YaLoginOutput

class YaLoginSuccessOutput : YaLoginOutput()

class YaLoginCanceledOutput : YaLoginOutput()

class YaLoginWithoutWalletOutput : YaLoginOutput()
