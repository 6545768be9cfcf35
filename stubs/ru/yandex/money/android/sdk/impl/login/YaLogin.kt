// Stand-in for the Yandex login screen's view models.
package ru.yandex.money.android.sdk.impl.login

class YaLoginViewModel

class YaLoginErrorViewModel
