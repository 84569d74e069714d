/*
 * Feeds the capture view model into the nutrition view model for one new user. A scanned barcode's
 * hit and a photo's recognised food are each added to the day, and the day's foods and calorie
 * total are polled until they match. The photo step expects the oats entry from the barcode step
 * to stay first in the list.
 */
package ch.mibefen.app.ui.nutrition.capture

import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.TestSupport
import ch.mibefen.app.ui.nutrition.NutritionViewModel
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.PlaceholderPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NutritionCaptureViewModelTest {
    @Test
    fun scannedBarcodeAndPhotoAreAddedToTheDay() {
        TestSupport.signInFreshUser()
        val capture = NutritionCaptureViewModel(ApplicationProvider.getApplicationContext())
        val nutrition = NutritionViewModel(ApplicationProvider.getApplicationContext())
        fun foods() = nutrition.state.value.day?.foods.orEmpty()

        capture.onBarcodeDetected("7612345000015", "Scanned product")
        until { capture.barcode.value is BarcodeUiState.Found }
        // The cast fails the test unless the state is still Found.
        val hit = (capture.barcode.value as BarcodeUiState.Found).hit
        nutrition.addFoodFromHit(hit, 50.0, "breakfast")
        // The scanned code resolves to rolled oats, and 50 g of them gives 189.5 kcal.
        until { foods().any { it.description == "Rolled oats" && it.calories == 189.5 } }

        // Picks the apple image out of the stub's placeholder photos by its file name.
        capture.scanPhoto(PlaceholderPhoto.all().first { it.name == "apple.png" }.dataUrl)
        until { capture.photo.value is PhotoUiState.Found }
        val food = (capture.photo.value as PhotoUiState.Found).food
        nutrition.addFood(food.name, food.calories, food.protein, food.carbs, food.fat, "snacks")
        until { foods().size == 2 }
        assertEquals("Apple", foods()[1].description)
        // The total is the oats' 189.5 plus the photo food's calories, within 0.05.
        assertEquals(189.5 + food.calories!!, nutrition.state.value.day!!.calories.current, 0.05)
    }
}
